package com.zeroturnaround.jrebel.ide.common.guide.model;

import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.Step;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.StepState;

/**
 * One step of the guide. RELOAD stays LOCKED until the steps before it are DONE.
 */
public class GuideModelStep {

  private final GuideModel model;
  private final Step step;

  GuideModelStep(GuideModel model, Step step) {
    this.model = model;
    this.step = step;
  }

  public Step getStep() {
    return step;
  }

  public StepState getState() {
    // DONE is checked first, so a RELOAD stored as DONE reports DONE even while earlier steps are
    // not done.
    if (model.isDone(step)) {
      return StepState.DONE;
    }
    if (step == Step.RELOAD && !model.isReloadUnlocked()) {
      return StepState.LOCKED;
    }
    return StepState.AVAILABLE;
  }

  /**
   * No step reports an error, so there is never an error text.
   */
  public String getErrorText() {
    return null;
  }

  public boolean isCanMarkAsComplete() {
    return true;
  }

  /**
   * Opens this step, or closes it when it is the opened one; a locked step ignores the click.
   */
  public void clickedOn() {
    // Only LOCKED is excluded. A DONE step can still be opened and closed.
    if (getState() != StepState.LOCKED) {
      model.toggleOpened(step);
    }
  }

  /**
   * Marks this step DONE and opens the first available step; completing the last one requests the success panel.
   */
  public void markCompleted() {
    model.markCompleted(step);
  }
}

package com.zeroturnaround.jrebel.ide.common.guide.model;

import com.zeroturnaround.jrebel.ide.common.guide.GuidePreferences;
import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.zeroturnaround.jrebel.ide.common.guide.pilot.SetupGuidePilot;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The setup guide's steps, which of them is opened, and whether the guide is completed. A step's DONE state is kept
 * in the guide's preferences; the other states follow from it. Listeners are told on the thread of the change.
 */
public class GuideModel {

  public enum Step {
    ACTIVATE, PROJECT_CONFIGURATION, STARTUP_CONFIGURATION, RELOAD
  }

  public enum StepState {
    LOCKED, AVAILABLE, DONE, ERROR
  }

  public interface Listener {
    void guideChanged(boolean requestSuccessPanel);
  }

  private static final String STEP_KEY_PREFIX = "step.";

  /**
   * The instance is built when the class is initialised, so the preferences are read at that point
   * to choose the opened step.
   */
  private static final GuideModel INSTANCE = new GuideModel();

  /**
   * EnumMap iterates in Step declaration order. firstAvailableStep and the view's step list depend
   * on that order.
   */
  private final Map<Step, GuideModelStep> steps = new EnumMap<>(Step.class);
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();
  private final SetupGuideMessenger messenger = new SetupGuideMessenger();
  /**
   * Null means no step is opened.
   */
  private volatile Step openedStep;

  private GuideModel() {
    for (Step step : Step.values()) {
      steps.put(step, new GuideModelStep(this, step));
    }
    // This must run after the loop, because firstAvailableStep reads the map. It is null only when
    // all four steps are DONE, since RELOAD becomes AVAILABLE once the others are done.
    openedStep = firstAvailableStep();
  }

  public static GuideModel getInstance() {
    return INSTANCE;
  }

  /**
   * The steps in {@link Step} order.
   */
  public Map<Step, GuideModelStep> getGuideModelSteps() {
    // This is a read-only view of the live map. The step objects are shared, and their state
    // changes as the preferences change.
    return Collections.unmodifiableMap(steps);
  }

  public boolean isOpened(Step step) {
    return step == openedStep;
  }

  public boolean isGuideCompleted() {
    // markCompleted does not check the lock, so RELOAD can be stored as DONE before the other
    // steps. Completion therefore needs both conditions.
    return isReloadUnlocked() && isDone(Step.RELOAD);
  }

  /**
   * True in the run that first recorded the pilot status, i.e. the first start after installation.
   */
  public boolean isAfterInstallation() {
    return SetupGuidePilot.isPilotStatusSavedInThisRun();
  }

  public void returnToInstructions() {
    notifyListeners(false);
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public SetupGuideMessenger getMessenger() {
    return messenger;
  }

  boolean isDone(Step step) {
    // The key is the prefix plus the enum name, e.g. "step.RELOAD". A missing key or any value
    // other than "DONE" counts as not done.
    return StepState.DONE.name().equals(GuidePreferences.node().get(STEP_KEY_PREFIX + step, null));
  }

  boolean isReloadUnlocked() {
    for (Step step : Step.values()) {
      if (step != Step.RELOAD && !isDone(step)) {
        return false;
      }
    }
    return true;
  }

  void toggleOpened(Step step) {
    // Clicking the opened step again closes it and leaves no step opened.
    openedStep = (openedStep == step) ? null : step;
    notifyListeners(false);
  }

  void markCompleted(Step step) {
    GuidePreferences.put(STEP_KEY_PREFIX + step, StepState.DONE.name());
    // The opened step moves to the first AVAILABLE step in Step order. For example, once ACTIVATE
    // is done, PROJECT_CONFIGURATION opens. When every step is done, no step is opened.
    openedStep = firstAvailableStep();
    // The success panel is requested only when this completion finishes the whole guide.
    notifyListeners(isGuideCompleted());
  }

  private Step firstAvailableStep() {
    for (GuideModelStep step : steps.values()) {
      if (step.getState() == StepState.AVAILABLE) {
        return step.getStep();
      }
    }
    return null;
  }

  private void notifyListeners(boolean requestSuccessPanel) {
    // CopyOnWriteArrayList lets a listener add or remove listeners during notification without a
    // ConcurrentModificationException.
    for (Listener listener : listeners) {
      listener.guideChanged(requestSuccessPanel);
    }
  }
}

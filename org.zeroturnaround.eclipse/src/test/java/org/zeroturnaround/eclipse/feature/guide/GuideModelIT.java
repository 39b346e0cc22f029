/*
 * Works the singleton model directly, with no view, marking steps out of order and recording each
 * listener call. The rule puts the preferences back afterwards because markCompleted writes DONE
 * into them.
 */
package org.zeroturnaround.eclipse.feature.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.Step;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.StepState;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModelStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/**
 * The step rules of the guide's model that the view's jobs don't take.
 */
public class GuideModelIT {

  @Rule
  public final GuideTestSupport.GuideState guideState = new GuideTestSupport.GuideState();

  private final GuideModel model = GuideModel.getInstance();

  @Test
  public void stepsCompletedOutOfOrderOpenTheFirstAvailableAndUnlockReloadAfterTheOtherThree() {
    Map<Step, GuideModelStep> steps = model.getGuideModelSteps();
    List<Boolean> told = new ArrayList<>();
    // Collects the requestSuccessPanel flag of every notification.
    GuideModel.Listener listener = told::add;
    model.addListener(listener);
    try {
      steps.get(Step.STARTUP_CONFIGURATION).markCompleted();
      // With only STARTUP_CONFIGURATION done, ACTIVATE is the first AVAILABLE step in Step order.
      assertTrue(model.isOpened(Step.ACTIVATE));
      steps.get(Step.ACTIVATE).markCompleted();
      assertEquals(StepState.LOCKED, steps.get(Step.RELOAD).getState());
      steps.get(Step.PROJECT_CONFIGURATION).markCompleted();
      // RELOAD unlocks once the three other steps are DONE, whatever order they were done in.
      assertEquals(StepState.AVAILABLE, steps.get(Step.RELOAD).getState());
      assertTrue(model.isOpened(Step.RELOAD));
      assertFalse(model.isGuideCompleted());

      // A completed step can still be opened again.
      steps.get(Step.ACTIVATE).clickedOn();
      assertTrue(model.isOpened(Step.ACTIVATE));
      // Three completions and one click give four notifications, each false because RELOAD is not
      // DONE.
      assertEquals(List.of(false, false, false, false), told);
    }
    finally {
      // The model outlives the test, so the listener must be removed.
      model.removeListener(listener);
    }
  }
}

/*
 * Runs against the workbench's own startup. The class first waits for the guide that earlyStartup
 * opens and checks its menu item and placement. It then calls scheduleSetupGuideOpen directly
 * under each precondition. The recorded OverallState is read right after the call, before any
 * pumping, and pumping afterwards shows whether the view appears. The rule restores the
 * preferences between tests, so a completed or disabled guide does not carry over.
 */
package org.zeroturnaround.eclipse.feature.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.closeGuide;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.completeAllSteps;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.guidePart;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.guideView;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.isDockedRight;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.modelService;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.pump;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.waitUntil;

import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger.OverallState;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The workbench's own call of earlyStartup, then the branches of scheduleSetupGuideOpen. The startup test sorts
 * first, before the branches close the guide.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupGuideStartupIT {

  @Rule
  public final GuideTestSupport.GuideState guideState = new GuideTestSupport.GuideState();

  private final SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();

  @BeforeClass
  public static void waitForStartup() {
    // Runs once before any test, so every test starts after the startup open.
    GuideTestSupport.waitForStartup();
  }

  @Test
  public void earlyStartupAddsMenuItemAndOpensGuideOnTheRight() {
    MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);
    // This is the first menu element with the help parent menu's id, and its first child must be
    // the guide's item.
    MMenu menu = modelService().findElements(application, "org.zeroturnaround.eclipse.menus.jrebelHelpParentMenu",
        MMenu.class, null, EModelService.IN_MAIN_MENU).get(0);
    MHandledMenuItem item = (MHandledMenuItem) menu.getChildren().get(0);
    assertEquals("Setup Guide", item.getLabel());
    assertEquals(SetupGuideViewPart.COMMAND_ID, item.getCommand().getElementId());
    assertTrue(isDockedRight(guidePart()));
    // The startup open is expected to have recorded SHOWN.
    assertEquals(OverallState.SHOWN, messenger.getGuideState());
  }

  @Test
  public void scheduledOpenIsSkippedWhenCompleted() {
    completeAllSteps();
    assertSkipped(OverallState.NOT_APPLICABLE);
  }

  @Test
  public void scheduledOpenIsSkippedWhenDisabledByFlag() {
    // Boolean.getBoolean reads this as true; clearing the property in finally keeps it from
    // disabling the guide for later tests.
    System.setProperty(SetupGuideMessenger.DISABLED_PROPERTY, "true");
    try {
      assertSkipped(OverallState.DISABLED_BY_FLAG);
    }
    finally {
      System.clearProperty(SetupGuideMessenger.DISABLED_PROPERTY);
    }
  }

  @Test
  public void scheduledOpenIsSkippedWhenDisabledFromUi() {
    messenger.guideDisabledUi();
    messenger.setGuideState(OverallState.CLOSED);
    // The disabled-from-UI case is expected to leave the recorded state as it was, hence CLOSED.
    assertSkipped(OverallState.CLOSED);
  }

  private void assertSkipped(OverallState expectedState) {
    closeGuide();
    OpenSetupGuideHandler.scheduleSetupGuideOpen();
    assertEquals(expectedState, messenger.getGuideState());
    // Pumping 1.5 seconds gives a scheduled open time to show the view, so a null view means none
    // was scheduled.
    pump(1500);
    assertNull(guideView());
  }

  @Test
  public void scheduledOpenWithoutJavaProjectsRecordsItAndStillOpens() {
    closeGuide();
    // With no open Java project in the workspace, the state becomes NO_JAVA_PROJECTS, yet the view
    // still opens.
    OpenSetupGuideHandler.scheduleSetupGuideOpen();
    assertEquals(OverallState.NO_JAVA_PROJECTS, messenger.getGuideState());
    waitUntil("the scheduled open", () -> guideView() != null);
  }

  @Test
  public void scheduledOpenWithJavaProjectKeepsTheState() throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("java-project");
    IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
    description.setNatureIds(new String[] {"org.eclipse.jdt.core.javanature"});
    // An open project with the Java nature is what ProjectHelper counts as a Java project.
    project.create(description, null);
    project.open(null);
    try {
      messenger.setGuideState(OverallState.CLOSED);
      OpenSetupGuideHandler.scheduleSetupGuideOpen();
      assertEquals(OverallState.CLOSED, messenger.getGuideState());
      // Lets the scheduled open run while the project still exists.
      pump(1500);
    }
    finally {
      // Deletes the project's contents too, forced, so no Java project remains for later tests.
      project.delete(true, true, null);
    }
  }
}

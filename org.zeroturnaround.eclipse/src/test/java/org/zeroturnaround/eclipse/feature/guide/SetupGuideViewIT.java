/*
 * Each test starts with the guide opened through its command and laid out, and ends with it
 * closed, so every view is built fresh from the preferences the test leaves. Tests act on widgets
 * by notifying their listeners directly. They then read the model singleton, its messenger and the
 * widgets' CSS classes and colours. Step panels are found in widget order and indexed by Step
 * ordinal. The GuideState rule puts back the preferences that completing steps or disabling the
 * guide changes.
 */
package org.zeroturnaround.eclipse.feature.guide;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.activePage;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.clickLink;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.clickLinkReadingDialog;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.closeGuide;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.completeAllSteps;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.executeOpenCommand;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.find;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.findText;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.guidePart;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.guideView;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.isDockedRight;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.modelService;
import static org.zeroturnaround.eclipse.feature.guide.GuideTestSupport.pump;

import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger.OverallState;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.Step;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.StepState;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.zeroturnaround.eclipse.feature.guide.panels.StepPanel;
import org.zeroturnaround.eclipse.feature.guide.utils.MPartUtil;
import org.zeroturnaround.eclipse.feature.guide.utils.MPerspectiveUtil;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * The guide view opened through its command, driven by clicks on its widgets.
 */
public class SetupGuideViewIT {

  @Rule
  public final GuideTestSupport.GuideState guideState = new GuideTestSupport.GuideState();

  private final GuideModel model = GuideModel.getInstance();
  private final SetupGuideMessenger messenger = model.getMessenger();

  @BeforeClass
  public static void waitForStartup() {
    // Runs once before all tests; after it, the startup open has happened.
    GuideTestSupport.waitForStartup();
  }

  @Before
  public void openGuide() throws Exception {
    // Returns only after every step panel has a width.
    executeOpenCommand();
  }

  /** Each test gets a guide view built from the state it starts with. */
  @After
  public void closeTheGuide() {
    closeGuide();
  }

  @Test
  public void menuCommandDocksTheGuideBackOnTheRight() throws Exception {
    // Moves the guide to the left edge at 0.3 of the width, so the command has to dock it back.
    MPartUtil.movePartToEdgeOfPerspective(modelService(), MPerspectiveUtil.findCurrentlyVisiblePerspective(), guidePart(),
        MPartUtil.PartLocation.LEFT, 0.3f);
    assertFalse(isDockedRight(guidePart()));
    executeOpenCommand();
    assertTrue(isDockedRight(guidePart()));
  }

  @Test
  public void viewShowsStepsAndPostInstallationTextAndRecordsClosing() {
    List<String> headers = new ArrayList<>();
    for (StepPanel panel : stepPanels()) {
      headers.add(header(panel).getText());
    }
    // Headers follow Step order.
    assertEquals(List.of("Activate JRebel", "Project configuration", "Startup configuration", "Reload your code"), headers);
    assertNotNull(header(stepPanels().get(3)).getToolTipText());
    // Index 3 is RELOAD, whose tooltip must match the LOCKED state text.
    assertEquals(UiDataProvider.getStepTooltipState(Step.RELOAD, StepState.LOCKED), header(stepPanels().get(3)).getToolTipText());
    // This fresh runtime is the first run after installation.
    assertTrue(model.isAfterInstallation());
    assertTrue(findText("Awesome job").getVisible());

    activePage().hideView(guideView());
    // Hiding the view is expected to record CLOSED.
    assertEquals(OverallState.CLOSED, messenger.getGuideState());
  }

  @Test
  public void clickingStepHeadersOpensAndClosesStepsAndHoverHighlights() throws Exception {
    StepPanel project = stepPanels().get(1);
    // Clicks toggle, so an already opened step is closed first and the next click always opens it.
    if (model.isOpened(Step.PROJECT_CONFIGURATION)) {
      click(project);
    }
    click(project);
    assertTrue(model.isOpened(Step.PROJECT_CONFIGURATION));
    assertTrue(project.isExpanded());
    assertEquals("opened", WidgetElement.getCSSClass(project));
    // An opened panel takes the hovered colour.
    assertEquals(UiDataProvider.getStepHoveredColor(), project.getBackground());

    // A view built with the step already open: its instruction text takes the opened step's colour too.
    closeGuide();
    executeOpenCommand();
    project = stepPanels().get(1);
    assertEquals(UiDataProvider.getStepSelectedColor(), find(project, StyledText.class).get(0).getBackground());

    // RELOAD is expected LOCKED here, so the click is ignored and PROJECT_CONFIGURATION stays
    // opened.
    click(stepPanels().get(3));
    assertTrue(model.isOpened(Step.PROJECT_CONFIGURATION));
    assertFalse(stepPanels().get(3).isExpanded());

    click(project);
    // A second click on the opened step closes it, leaving no step opened.
    assertFalse(model.isOpened(Step.PROJECT_CONFIGURATION));
    assertFalse(project.isExpanded());

    // Entering at x 5 lands on the header, which marks the panel hovered.
    hover(project, SWT.MouseEnter, 5);
    assertEquals("hovered", WidgetElement.getCSSClass(project));
    assertEquals(UiDataProvider.getStepHoveredColor(), project.getBackground());
    // An exit at x -50 lies left of the panel, so the hover ends and the class and colour reset.
    hover(project, SWT.MouseExit, -50);
    assertEquals("", WidgetElement.getCSSClass(project));
    assertEquals(UiDataProvider.getBackgroundColor(), project.getBackground());
  }

  @Test
  public void markingEachStepCompleteOpensTheNextAndEndsOnTheSuccessPanel() {
    // ACTIVATE is made the opened step before the loop, whichever step was open.
    openStep(Step.ACTIVATE);
    for (Step step : Step.values()) {
      assertTrue(step + " opened", model.isOpened(step));
      // RELOAD becomes AVAILABLE only on the last pass, once the first three steps are DONE.
      assertEquals(step == Step.RELOAD, model.getGuideModelSteps().get(Step.RELOAD).getState() == StepState.AVAILABLE);
      // The panel's first Button is its mark-complete button. A Selection event presses it, and
      // completion opens the next available step for the next pass.
      find(stepPanels().get(step.ordinal()), Button.class).get(0).notifyListeners(SWT.Selection, new Event());
      assertEquals(StepState.DONE, model.getGuideModelSteps().get(step).getState());
    }
    assertTrue(model.isGuideCompleted());
    // Completing RELOAD asks listeners for the success panel, which replaces the step list.
    assertTrue(successPanel().getVisible());
    assertFalse(stepPanels().get(0).getParent().getVisible());
  }

  @Test
  public void backLinkOnTheSuccessPanelShowsTheSteps() {
    // Completing all steps with the view open switches it to the success panel.
    completeAllSteps();
    assertFalse(stepPanels().get(0).getParent().getVisible());
    clickLink(findText("Back to instructions"), "Back to instructions");
    assertTrue(stepPanels().get(0).getParent().getVisible());
    assertFalse(successPanel().getVisible());
  }

  @Test
  public void instructionLinksOpenTheActivationDialogAndConfigurationPages() {
    openStep(Step.ACTIVATE);
    // Each link opens a modal dialog; its title and labels are read and the dialog is closed
    // before the click returns.
    assertThat(clickLinkReadingDialog(findText("JRebel Activation"), "JRebel Activation"),
        containsString(LicensingStatus.NO_VALID_LICENSE.toString()));
    openStep(Step.PROJECT_CONFIGURATION);
    assertThat(clickLinkReadingDialog(findText("Projects"), "Projects"), containsString("Configuration > Projects"));
    openStep(Step.STARTUP_CONFIGURATION);
    assertThat(clickLinkReadingDialog(findText("remotely"), "remotely"), containsString("remotely"));
  }

  @Test
  public void dontShowAgainClosesTheGuideAndDisablesIt() {
    clickLink(findText("show the setup guide again"), "show the setup guide again");
    // Gives the close 100 ms of event processing.
    pump(100);
    assertNull(guideView());
    // No guide part in the model still has a widget, so none is rendered.
    assertTrue(MPartUtil.findParts(modelService(), SetupGuideViewPart.VIEW_PART_ID).stream().allMatch(part -> part.getWidget() == null));
    assertTrue(messenger.isDisabledFromUi());
  }

  @Test
  public void openingTheDebugPerspectiveShowsTheGuideUnlessDisabledOrCompleted() {
    // The guide is expected to show on a fresh state, stay hidden once disabled from the UI, and
    // stay hidden again once all steps are done.
    assertTrue(debugPerspectiveShowsGuide());
    messenger.guideDisabledUi();
    assertFalse(debugPerspectiveShowsGuide());
    // Restoring drops the UI-disabled flag, so the completed case is checked on its own.
    guideState.restore();
    completeAllSteps();
    assertFalse(debugPerspectiveShowsGuide());
  }

  private boolean debugPerspectiveShowsGuide() {
    closeGuide();
    IWorkbenchPage page = activePage();
    IPerspectiveDescriptor debug = PlatformUI.getWorkbench().getPerspectiveRegistry()
        .findPerspectiveWithId("org.eclipse.debug.ui.DebugPerspective");
    IPerspectiveDescriptor previous = page.getPerspective();
    page.setPerspective(debug);
    // Allows 300 ms of event processing for the perspective switch to open the guide.
    pump(300);
    boolean shown = guideView() != null;
    // Closes Debug without saving parts and keeps the page, then goes back to the previous
    // perspective.
    page.closePerspective(debug, false, false);
    page.setPerspective(previous);
    return shown;
  }

  private List<StepPanel> stepPanels() {
    // Returns the panels in widget order, which the tests index by Step ordinal.
    return find((Composite) guidePart().getWidget(), StepPanel.class);
  }

  private static Label header(StepPanel panel) {
    // The header is the panel's first Label.
    return find(panel, Label.class).get(0);
  }

  private Composite successPanel() {
    // The success panel is two levels above the success text.
    return findText("Thank you for setting up").getParent().getParent();
  }

  private void openStep(Step step) {
    // Clicks toggle, so only a closed step is clicked.
    if (!model.isOpened(step)) {
      click(stepPanels().get(step.ordinal()));
    }
  }

  /** A click anywhere on a step's header section, its first child. */
  private static void click(StepPanel panel) {
    ((Composite) panel.getChildren()[0]).notifyListeners(SWT.MouseDown, new Event());
  }

  private static void hover(StepPanel panel, int eventType, int x) {
    Event event = new Event();
    event.x = x;
    // Both events use y 5; only x separates inside from outside.
    event.y = 5;
    panel.getChildren()[0].notifyListeners(eventType, event);
  }
}

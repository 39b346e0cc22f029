/*
 * Builds the setup guide's shared look and its per-step content as static helpers: layout
 * constants, system colors, derived fonts, and SWT widgets for each Step's header, instructions,
 * optional documentation link and the "don't show again" link. Panels pass a parent Composite and
 * a Step, and each helper creates its widget under that parent and returns it. Each font created
 * for a widget here is released by a dispose listener on that same widget. Link actions run only
 * when clicked: opening the activation dialog, configuration pages or a documentation page in the
 * browser, or disabling the guide and closing every open guide.
 */
package org.zeroturnaround.eclipse.feature.guide;

import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.Step;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.StepState;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.eclipse.config.ui.newactivation.ActivationDialogNew;
import org.zeroturnaround.eclipse.preferences.JRebelConfigCenterProxy;
import org.zeroturnaround.eclipse.ui.swt.StyledTextBuilder;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * Holds no state; every member is static, and the private constructor stops instances from being
 * made.
 */
public class UiDataProvider {

  public static final String MARK_AS_COMPLETE_TEXT = "Mark as complete";

  /**
   * Pixel sizes that panels copy into GridLayout margin and spacing fields, for example
   * LEFT_MARGIN into marginLeft of the header and success panels.
   */
  public static final int LEFT_MARGIN = 20;
  public static final int RIGHT_MARGIN = 20;
  public static final int LOGO_TOP_PADDING = 30;
  public static final int LOGO_BOTTOM_PADDING = 20;
  public static final int LOGO_SPACING = 20;
  public static final int STEP_HEADER_TOP_PADDING = 15;
  public static final int STEP_HEADER_BOTTOM_PADDING = 15;
  public static final int STEP_CONTENT_TOP_PADDING = 0;
  public static final int STEP_CONTENT_BOTTOM_PADDING = 15;
  public static final int STEP_CONTENT_SPACING = 5;
  public static final int STEP_ERROR_CONTENT_MARGIN_WIDTH = 13;
  public static final int STEP_ERROR_CONTENT_MARGIN_HEIGHT = 11;
  public static final int DONT_SHOW_LINK_TOP_PADDING = 30;
  public static final int DONT_SHOW_LINK_BOTTOM_PADDING = 0;
  /**
   * Plain RGB values rather than Color objects, so whoever turns them into a Color owns that Color
   * and must dispose it.
   */
  public static final RGB STEP_ERROR_BACKGROUND_RGB = new RGB(242, 222, 222);
  public static final RGB STEP_ERROR_BORDER_RGB = new RGB(238, 211, 215);
  public static final RGB STEP_ERROR_TEXT_RGB = new RGB(185, 74, 72);


  private UiDataProvider() {}

  /**
   * These colors come from Display.getSystemColor, which SWT owns and shares, so callers must not
   * dispose them.
   */
  public static Color getBackgroundColor() {
    return Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
  }

  public static Color getBorderColor() {
    return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
  }

  public static Color getStepHoveredColor() {
    return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
  }

  /**
   * Uses the same system color as the hovered state, so a hovered step and a selected step look
   * the same.
   */
  public static Color getStepSelectedColor() {
    return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
  }


  /**
   * Only RELOAD in the LOCKED state gets tooltip text; every other combination returns null, which
   * callers should read as "no tooltip".
   */
  public static String getStepTooltipState(Step step, StepState stepState) {
    if (step == Step.RELOAD) {
      switch (stepState) {
        case LOCKED:
          return "Complete previous steps to proceed (mark as complete if they are done)";
        default:
          return null;
      }
    }
    return null;
  }

  public static Label addHeaderTo(Composite parent, Step step) {
    Label guideHeaderLabel = new Label(parent, SWT.NONE);
    // The header font is one unit taller than the label's default font and is freed with the label
    // on the next line.
    Font headerFont = createBigFont(guideHeaderLabel.getFont());
    guideHeaderLabel.setFont(headerFont);
    guideHeaderLabel.addDisposeListener(e -> headerFont.dispose());
    switch (step) {
      case ACTIVATE:
        guideHeaderLabel.setText("Activate JRebel");
        break;
      case PROJECT_CONFIGURATION:
        guideHeaderLabel.setText("Project configuration");
        break;
      case STARTUP_CONFIGURATION:
        guideHeaderLabel.setText("Startup configuration");
        break;
      case RELOAD:
        guideHeaderLabel.setText("Reload your code");
        break;
      default:
        // Any Step constant without a case here throws, so a new step needs a case here and in
        // addInstructionsTo.
        throw new IllegalArgumentException(String.valueOf(step));
    }
    return guideHeaderLabel;
  }


  public static Composite addInstructionsTo(Composite parent, Step step) {
    switch (step) {
      case ACTIVATE:
        return addActivateInstructionsTo(parent);
      case PROJECT_CONFIGURATION:
        return addProjectConfigurationInstructionsTo(parent);
      case STARTUP_CONFIGURATION:
        return addStartupConfigurationInstructionsTo(parent);
      case RELOAD:
        return addReloadYourCodeInstructionsTo(parent);
      default:
        throw new IllegalArgumentException(String.valueOf(step));
    }
  }

  private static Composite addActivateInstructionsTo(Composite parent) {
    // The licensing status is read when the link is clicked, not when the widget is built, so the
    // dialog sees the latest status.
    Runnable listener = () -> {
      LicensingStatus licensingStatus = Watcher.getInstance().getLastLicensingStatus();
      ActivationDialogNew activationDialogNew = new ActivationDialogNew(Display.getCurrent().getActiveShell(), licensingStatus);
      activationDialogNew.open();
    };

    // StyledText is a Canvas and therefore a Composite, which is why it can be returned as one.
    StyledText styledText = new StyledTextBuilder()
        .appendText("Open ")
        .appendLink("JRebel Activation", listener)
        .appendText(" to enter your license or start a new trial.")
        .build(parent, SWT.WRAP);

    setSmallFont(styledText);
    return styledText;
  }

  private static Composite addProjectConfigurationInstructionsTo(Composite parent) {
    // Each numbered step sits on its own line, and the closing note is a new paragraph; the
    // Projects link opens the configuration center's projects page.
    StyledText styledText = new StyledTextBuilder()
        .appendText("1. Open ")
        .appendBoldText("Help > JRebel > Configuration > ")
        .appendLink("Projects", JRebelConfigCenterProxy::openConfigCenterProjectsPage)
        .appendText(".")
        .newLine()
        .appendText("2. Enable JRebel for your projects.")
        .newLine()
        .appendText("3. Redeploy your application.")
        .newParagraph()
        .appendText("Enabling JRebel for your projects maps them to the deployed application to allow reloads.")
        .build(parent, SWT.WRAP);

    setSmallFont(styledText);
    return styledText;
  }

  private static Composite addStartupConfigurationInstructionsTo(Composite parent) {
    // The command line and remote links open the same startup page in different modes through
    // separate JRebelConfigCenterProxy methods.
    StyledText styledText = new StyledTextBuilder()
        .appendText("JRebel is enabled by default for application servers that are started from the IDE.")
        .newParagraph()
        .appendText("Review settings at ")
        .appendBoldText("Help > JRebel > Configuration > ")
        .appendLink("Startup", JRebelConfigCenterProxy::openConfigCenterStartupPage)
        .appendText(".")
        .newParagraph()
        .appendText("If you run your servers from ")
        .appendLink("command line", JRebelConfigCenterProxy::openConfigCenterStartupPageWithCLI)
        .appendText(" or ")
        .appendLink("remotely", JRebelConfigCenterProxy::openConfigCenterStartupPageWithRemote)
        .appendText(", follow the embedded instructions.")
        .build(parent, SWT.WRAP);

    setSmallFont(styledText);
    return styledText;
  }

  private static Composite addReloadYourCodeInstructionsTo(Composite parent) {
    StyledText styledText = new StyledTextBuilder()
        .appendText("1. Make sure ")
        .appendBoldText("Project > Build Automatically")
        .appendText(" is enabled.")
        .newLine()
        .appendText("2. Change something in the application code and save.")
        .newLine()
        .appendText("3. Refresh the application in the browser to see the changes!")
        .build(parent, SWT.WRAP);

    setSmallFont(styledText);
    return styledText;
  }

  /**
   * Returns null for ACTIVATE, RELOAD and any other step without a documentation link, so callers
   * must check before laying out the result.
   */
  @Nullable
  public static Composite addMoreInformationLink(Composite parent, Step step) {
    switch (step) {
      case PROJECT_CONFIGURATION:
      {
        StyledText styledText = new StyledTextBuilder()
            .appendLink("More information", () -> openLinkInThread("https://docs.example/quickstart/eclipse?run=ide#project-configuration"))
            .build(parent, SWT.WRAP);

        setSmallFont(styledText);
        return styledText;
      }
      case STARTUP_CONFIGURATION:
      {
        StyledText styledText = new StyledTextBuilder()
            .appendLink("More information", () -> openLinkInThread("https://docs.example/quickstart/eclipse?run=ide#server-configuration"))
            .build(parent, SWT.WRAP);

        setSmallFont(styledText);
        return styledText;
      }
      default:
        return null;
    }
  }


  /**
   * The smaller font is derived from the control's current font, so it follows the theme default.
   * The control owns the font and frees it when it is disposed.
   */
  private static void setSmallFont(Canvas control) {
    Font smallFont = createSmallFont(control.getFont());
    control.setFont(smallFont);
    control.addDisposeListener(e -> smallFont.dispose());
  }

  /**
   * increaseHeight(-1) shrinks the height by one, so a 10-point font becomes 9 points; the caller
   * owns the new font and must dispose it.
   */
  public static Font createSmallFont(Font oldFont) {
    return FontDescriptor.createFrom(oldFont).increaseHeight(-1).createFont(oldFont.getDevice());
  }

  /**
   * Same as createSmallFont but one unit taller, so a 10-point font becomes 11 points; the caller
   * must dispose it.
   */
  public static Font createBigFont(Font oldFont) {
    return FontDescriptor.createFrom(oldFont).increaseHeight(1).createFont(oldFont.getDevice());
  }

  private static void openLinkInThread(String href) {
    BrowserUtil.silentOpenLink(href);
  }

  public static StyledText dontShowAgainLink(Composite parent) {
    StyledText styledText = new StyledTextBuilder()
        .appendLink("Don’t show the setup guide again", UiDataProvider::neverShowSetupGuideAgain)
        .build(parent, SWT.WRAP);

    setSmallFont(styledText);
    return styledText;
  }

  /**
   * Runs when the "don't show again" link is clicked.
   */
  private static void neverShowSetupGuideAgain() {
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();

    // The disablement event is reported and the overall state set to DISABLED_FROM_UI before the
    // open guides are closed, so the guide is marked off by the time the windows go away.
    messenger.guideDisabledUi();
    messenger.setGuideState(SetupGuideMessenger.OverallState.DISABLED_FROM_UI);

    OpenSetupGuideHandler.closeAllSetupGuides();
  }
}

/*
 * Builds the guide's content as a one-column grid of four stacked sections: a header, the step
 * list, a never-show-again link and a success panel. The constructor creates every section once
 * and starts in instruction mode; afterwards refreshView only toggles which sections are visible
 * and lays them out again, without rebuilding widgets. Step panels are created once from
 * GuideModel's steps and kept in stepPanels so each refresh can push the current model into them.
 */
package org.zeroturnaround.eclipse.feature.guide;

import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModelStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.feature.guide.panels.GuideHeaderPanel;
import org.zeroturnaround.eclipse.feature.guide.panels.GuideSuccessPanel;
import org.zeroturnaround.eclipse.feature.guide.panels.StepPanel;
import org.zeroturnaround.eclipse.ui.SWTUtil;
import org.zeroturnaround.eclipse.util.EclipseUtil;

/**
 * A composite panel that lists the steps of the setup guide. <p/> The set of steps to show is defined by the
 * {@link GuideModel#getGuideModelSteps()}. Each individual step is represented by a {@link StepPanel} panel.
 */
public class SetupGuideView extends Composite {

  private final GuideHeaderPanel headerPanel;
  private final Composite stepsCompositePanel;
  /**
   * Initialized at declaration so createStepsSection, which runs inside the constructor, can add
   * to it.
   */
  private final List<StepPanel> stepPanels = new ArrayList<>();
  private final Composite neverShowAgainStepsSection;
  private final Composite successSection;

  public SetupGuideView(Composite parent) {
    super(parent, SWT.NONE);
    this.setBackground(UiDataProvider.getBackgroundColor());
    this.setData("org.eclipse.e4.ui.css.id", "SetupGuideView");
    // The layout is set before any section exists, and the order of the calls below fixes the
    // top-to-bottom order of the sections.
    initLayout();
    headerPanel = createHeaderSection();
    stepsCompositePanel = createStepsSection();
    neverShowAgainStepsSection = createNeverShowAgainSection();
    successSection = createSuccessPanel();
    showInstructions();
  }

  private void initLayout() {
    GridLayout layout = new GridLayout(1, true);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 0;
    this.setLayout(layout);
  }

  private GuideHeaderPanel createHeaderSection() {
    GuideHeaderPanel headerPanel = new GuideHeaderPanel(this);
    headerPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
    return headerPanel;
  }

  private Composite createStepsSection() {
    Composite stepsPanel = new Composite(this, SWT.NONE);
    WidgetElement.setCSSClass(stepsPanel, "steps");
    stepsPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    // The border-colored background shows through the 1-pixel margins and spacing, drawing lines
    // around and between the step panels.
    stepsPanel.setBackground(UiDataProvider.getBorderColor());
    GridLayout stepsLayout = new GridLayout(1, true);
    stepsLayout.marginHeight = 1;
    stepsLayout.marginWidth = 0;
    stepsLayout.verticalSpacing = 1;
    stepsPanel.setLayout(stepsLayout);

    // Panels follow the iteration order of the model's step map values, one panel per step.
    for (GuideModelStep step : GuideModel.getInstance().getGuideModelSteps().values()) {
      StepPanel section = new StepPanel(stepsPanel, step);
      stepPanels.add(section);
      section.addHoverListener();
    }

    return stepsPanel;
  }

  private Composite createNeverShowAgainSection() {
    Composite dontShowAgainSection = new Composite(this, SWT.NONE);
    dontShowAgainSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    dontShowAgainSection.setBackground(UiDataProvider.getBackgroundColor());
    GridLayout dontShowAgainLayout = new GridLayout(1, false);
    dontShowAgainLayout.marginLeft = UiDataProvider.LEFT_MARGIN;
    dontShowAgainLayout.marginRight = UiDataProvider.RIGHT_MARGIN;
    dontShowAgainLayout.marginTop = UiDataProvider.DONT_SHOW_LINK_TOP_PADDING;
    dontShowAgainLayout.marginBottom = UiDataProvider.DONT_SHOW_LINK_BOTTOM_PADDING;
    dontShowAgainLayout.marginWidth = 0;
    dontShowAgainLayout.marginHeight = 0;
    dontShowAgainSection.setLayout(dontShowAgainLayout);
    final StyledText dontShowAgainLink = UiDataProvider.dontShowAgainLink(dontShowAgainSection);
    dontShowAgainLink.setBackground(UiDataProvider.getBackgroundColor());
    return dontShowAgainSection;
  }

  private Composite createSuccessPanel() {
    // Same method as the steps section: a 1-pixel top margin over a border-colored background
    // draws a line above the success panel.
    Composite borderedComposite = new Composite(this, SWT.NONE);
    GridLayout successLayout = new GridLayout(1, true);
    successLayout.marginTop = 1;
    successLayout.marginHeight = 0;
    successLayout.marginWidth = 0;
    borderedComposite.setLayout(successLayout);
    borderedComposite.setBackground(UiDataProvider.getBorderColor());
    borderedComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GuideSuccessPanel successPanel = new GuideSuccessPanel(borderedComposite);
    successPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    return borderedComposite;
  }

  /**
   * Success mode keeps the header but hides the steps and the link.
   */
  private void showSuccessPanel() {
    SWTUtil.setCompositeVisiblity(headerPanel, true);
    SWTUtil.setCompositeVisiblity(stepsCompositePanel, false);
    SWTUtil.setCompositeVisiblity(neverShowAgainStepsSection, false);
    SWTUtil.setCompositeVisiblity(successSection, true);
  }

  private void showInstructions() {
    final GuideModel model = GuideModel.getInstance();

    SWTUtil.setCompositeVisiblity(headerPanel, true);
    SWTUtil.setCompositeVisiblity(stepsCompositePanel, true);
    SWTUtil.setCompositeVisiblity(neverShowAgainStepsSection, true);
    SWTUtil.setCompositeVisiblity(successSection, false);

    // The post-installation label is read from the model again on each refresh.
    headerPanel.setPostInstallationLabelVisibility(model.isAfterInstallation());

    for (StepPanel section : stepPanels) {
      section.refresh(model);
    }
  }

  /**
   * Can be called from non-UI threads because the work is handed to the UI thread; the isDisposed
   * check drops refreshes that arrive after the widget is gone, and pack(true) recomputes sizes
   * after the visibility changes.
   */
  void refreshView(boolean requestSuccessPanel) {
    EclipseUtil.runInUiThread(() -> {
      if (!isDisposed()) {
        if (requestSuccessPanel) {
          showSuccessPanel();
        }
        else {
          showInstructions();
        }
        pack(true);
      }
    });
  }

}

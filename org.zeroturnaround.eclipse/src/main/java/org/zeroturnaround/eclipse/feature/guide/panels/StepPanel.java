/*
 * Builds the SWT panel for one guide step: a clickable header holding the step title and a state
 * icon, and a body holding the instructions, an error box when the step has error text, and a
 * mark-as-complete row when the step allows it. The constructor must create the header and body
 * containers before filling them, and the body starts excluded from layout. refresh reads the step
 * state and whether the model has this step opened. It then sets the CSS class, icon, body
 * expansion, button and error visibility, and finally the tooltips and styles. Header clicks call
 * step.clickedOn, and addHoverListener adds hover tracking that feeds the hovered flag into
 * refresh. Colors and fonts made here are collected in one list and freed when the panel's dispose
 * event fires.
 */
package org.zeroturnaround.eclipse.feature.guide.panels;

import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModelStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.services.IDisposable;
import org.zeroturnaround.eclipse.feature.guide.UiDataProvider;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.SWTUtil;

/**
 * Represents a single step in the getting started guide.
 */
public class StepPanel extends Composite implements IDisposable {

  /**
   * Model step whose state and opened status drive every refresh; the click and button listeners
   * also call into it.
   */
  private GuideModelStep step;
  private Composite headerSection;
  private Composite bodySection;
  private Label expandLabel;
  private Composite markAsCompleteSection;
  /**
   * Set only by the hover listener, and read by refresh only when this step is not the opened one.
   */
  private boolean hovered;
  /**
   * Stays null when the step had no error text at construction, so every state method checks it
   * before toggling visibility.
   */
  private Composite errorSection;
  /**
   * Colors and fonts created for this panel, released together by the dispose listener.
   */
  private final List<Resource> disposables = new ArrayList<Resource>();

  /**
   * @param parent
   * @param step
   */
  public StepPanel(final Composite parent, final GuideModelStep step) {
    super(parent, SWT.NONE);
    this.step = step;

    // One column, so the header stacks above the body.
    final GridLayout layout = new GridLayout(1, false);
    layout.marginLeft = UiDataProvider.LEFT_MARGIN;
    layout.marginRight = UiDataProvider.RIGHT_MARGIN;
    // Zero marginWidth leaves only the left and right margins as horizontal padding.
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.verticalSpacing = 0;
    setLayout(layout);
    setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    // Forces every child to take this panel's background, so a background set through the CSS
    // class covers the whole step.
    setBackgroundMode(SWT.INHERIT_FORCE);
    // SWT sends the dispose event also when the view or shell disposes this panel with its parent,
    // which does not call dispose on the panel. Resources are released here, before the widgets.
    addDisposeListener(e -> disposables.forEach(Resource::dispose));

    // Both containers must exist first: addHeader calls locked, which reads the body's GridData,
    // and the other add methods place widgets into these containers.
    createHeaderSection();
    createBodySection();

    addHeader(step);
    addErrorSection(step);
    addInstructions(step);
    if (step.isCanMarkAsComplete()) {
      addMarkAsComplete();
    }

    // Add toggle listeners
    addToggleListenerToHeaderSection(new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent e) {
        step.clickedOn();
      }
    });
  }

  private void addErrorSection(final GuideModelStep step) {
    // A null error text means no error box is ever built, so the error state only changes the icon
    // for such steps.
    if (step.getErrorText() != null) {
      errorSection = new Composite(bodySection, SWT.NONE);
      errorSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
      errorSection.setBackground(disposeLater(new Color(Display.getCurrent(), UiDataProvider.STEP_ERROR_BORDER_RGB)));

      // The outer composite's background is the border color and its 1-pixel margins expose it as
      // a 1-pixel frame around the inner content composite.
      final GridLayout errorSectionBorderLayout = new GridLayout(1, true);
      errorSectionBorderLayout.marginHeight = 1;
      errorSectionBorderLayout.marginWidth = 1;
      errorSection.setLayout(errorSectionBorderLayout);
      WidgetElement.setCSSClass(errorSection, "error");

      final Composite errorContentsSection = new Composite(errorSection, SWT.NONE);
      final GridLayout errorContentsLayout = new GridLayout(1, false);
      errorContentsLayout.marginWidth = UiDataProvider.STEP_ERROR_CONTENT_MARGIN_WIDTH;
      errorContentsLayout.marginHeight = UiDataProvider.STEP_ERROR_CONTENT_MARGIN_HEIGHT;
      errorContentsSection.setLayout(errorContentsLayout);
      errorContentsSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
      errorContentsSection.setBackground(disposeLater(new Color(Display.getCurrent(), UiDataProvider.STEP_ERROR_BACKGROUND_RGB)));

      final Label label = new Label(errorContentsSection, SWT.NONE);
      label.setText(step.getErrorText());
      label.setForeground(disposeLater(new Color(Display.getCurrent(), UiDataProvider.STEP_ERROR_TEXT_RGB)));
      label.setFont(disposeLater(UiDataProvider.createSmallFont(label.getFont())));
    }
  }

  /*
   * Updates the step based on the model.
   */
  public void refresh(GuideModel model) {
    // The opened class wins over hovered, and the hovered class is used only while the pointer is
    // over a step that is not opened; otherwise the class is cleared.
    if (model.isOpened(step.getStep())) {
      WidgetElement.setCSSClass(this, "opened");
    }
    else if (hovered) {
      WidgetElement.setCSSClass(this, "hovered");
    }
    else {
      WidgetElement.setCSSClass(this, "");
    }

    // A state not named below leaves the icon, expansion and error box as they were.
    switch (step.getState()) {
      case LOCKED: {
        locked();
        break;
      }
      case AVAILABLE: {
        available(model);
        break;
      }
      case DONE: {
        completed(model);
        break;
      }
      case ERROR: {
        error(model);
        break;
      }
    }
    // Applied to the header and all its descendants so the tooltip shows wherever the pointer
    // rests on the header.
    String tooltip = UiDataProvider.getStepTooltipState(step.getStep(), step.getState());
    setTooltipRecursive(headerSection, tooltip);
    // Re-applies CSS to this panel and its children so the class set above takes effect.
    WidgetElement.applyStyles(this, true);
  }

  /**
   * Only changes whether the layout sizes and places the body; the change takes effect when the
   * panel is laid out again.
   */
  public void setExpanded(boolean expanded) {
    ((GridData)bodySection.getLayoutData()).exclude = !expanded;
  }

  public boolean isExpanded() {
    return !((GridData)bodySection.getLayoutData()).exclude;
  }

  public void addToggleListenerToHeaderSection(final MouseListener listener) {
    addMouseListenerRecursively(listener, headerSection);
  }

  /**
   * The same listener goes on every descendant, so a click on the title, icon or any nested
   * composite counts as a header click; controls added later are not covered.
   */
  private void addMouseListenerRecursively(MouseListener listener, Composite composite) {
    composite.addMouseListener(listener);
    for (Control c : composite.getChildren()) {
      if (c instanceof Composite) {
        addMouseListenerRecursively(listener, (Composite)c);
      }
      else {
        c.addMouseListener(listener);
      }
    }
  }

  public void addHoverListener() {
    // A single listener is attached to the panel and to every descendant, so each event's
    // coordinates are relative to whichever widget sent it.
    final MouseTrackListener listener = new MouseTrackAdapter() {
      @Override
      public void mouseExit(MouseEvent e) {
        // Moving from the panel onto one of its children fires mouseExit on the panel, so hover is
        // cleared only when the pointer has really left the panel's bounds.
        if (!isInside(StepPanel.this, e)) {
          hovered = false;
          refresh(GuideModel.getInstance());
        }
      }

      @Override
      public void mouseEnter(MouseEvent e) {
        if (isInside(StepPanel.this, e)) {
          hovered = true;
          refresh(GuideModel.getInstance());
        }
      }

      /**
       * Useful to detect that we are in some child
       */
      private boolean isInside(Composite wrapper, MouseEvent e) {
        // Example: a label at (10,20) inside a child at (4,6) of the panel has offset (14,26); a
        // pointer at (5,3) on the label maps to (19,29) in panel coordinates.
        Point widgetLocationRelatedToRoot = getRelativeLocation(wrapper, (Control)e.widget);
        Point realLoc = new Point(widgetLocationRelatedToRoot.x + e.x, widgetLocationRelatedToRoot.y + e.y);
        // The comparisons are strict, so a point on the panel's top or left edge counts as
        // outside.
        if (realLoc.x > 0 && realLoc.y > 0 && realLoc.x < wrapper.getSize().x && realLoc.y < wrapper.getSize().y) {
          return true;
        }
        return false;
      }

      private Point getRelativeLocation(Composite wrapper, Control control) {
        // The wrapper itself has no offset. Reaching a null parent means the control is not under the
        // wrapper; the offset collected so far is then measured from the top-level shell instead.
        if (control == null || control == wrapper) {
          return new Point(0, 0);
        }
        // A direct child's location is already relative to the wrapper.
        if (wrapper == control.getParent()) {
          return control.getLocation();
        }
        // Adds the control's own location to its parent's offset, walking up until the wrapper is
        // reached.
        Point location = getRelativeLocation(wrapper, control.getParent());
        Point cur = control.getLocation();
        return new Point(location.x + cur.x, location.y + cur.y);
      }
    };
    addMouseTrackListenerRecursively(listener, this);
  }

  private void addMouseTrackListenerRecursively(MouseTrackListener listener, Composite composite) {
    composite.addMouseTrackListener(listener);
    for (Control c : composite.getChildren()) {
      if (c instanceof Composite) {
        addMouseTrackListenerRecursively(listener, (Composite)c);
      }
      else {
        c.addMouseTrackListener(listener);
      }
    }
  }

  /**
   * Will update the state to locked.
   * @see StepState#LOCKED
   */
  private void locked() {
    expandLabel.setImage(RebelImage.STEP_LOCKED.getImage());
    // Also called from addHeader, so every panel starts with the locked icon and a collapsed body
    // until the first refresh.
    setExpanded(false);
  }

  /**
   * Will update the state to completed.
   * @see StepState#DONE
   */
  private void completed(GuideModel model) {
    expandLabel.setImage(RebelImage.STEP_COMPLETED.getImage());
    showMarkAsCompletedButton(false);
    // A completed step keeps its body open only while the model has it opened.
    setExpanded(model.isOpened(step.getStep()));
    if (errorSection != null) {
      SWTUtil.setCompositeVisiblity(errorSection, false);
    }
  }

  /**
   * Will update the state to available.
   * @see StepState#AVAILABLE
   * @param model Contains information about currently opened step.
   */
  private void available(GuideModel model) {
    showMarkAsCompletedButton(true);
    // The icon follows expansion: the expanded image when opened, the collapsed one otherwise.
    if (model.isOpened(step.getStep())) {
      expandLabel.setImage(RebelImage.STEP_EXPANDED.getImage());
      setExpanded(true);
    }
    else {
      expandLabel.setImage(RebelImage.STEP_COLLAPSED.getImage());
      setExpanded(false);
    }
    if (errorSection != null) {
      SWTUtil.setCompositeVisiblity(errorSection, false);
    }
  }

  private void showMarkAsCompletedButton(final boolean visible) {
    // The section is null when the step cannot be marked complete; hiding it also excludes it from
    // layout so it takes no space, while the more-information link beside it stays.
    if (markAsCompleteSection != null) {
      markAsCompleteSection.setVisible(visible);
      final Object layoutData = markAsCompleteSection.getLayoutData();
      if (layoutData instanceof GridData) {
        ((GridData) layoutData).exclude = !visible;
      }
    }
  }

  /**
   * Will update the state to error.
   * @see StepState#ERROR
   * @param model Contains information about currently opened step.
   */
  private void error(GuideModel model) {
    expandLabel.setImage(RebelImage.STEP_ERROR.getImage());
    showMarkAsCompletedButton(false);
    // Unlike available, the error state keeps the icon fixed and shows the error box; the body
    // still opens only with the model.
    setExpanded(model.isOpened(step.getStep()));
    if (errorSection != null) {
      SWTUtil.setCompositeVisiblity(errorSection, true);
    }
  }

  private Composite createHeaderSection() {
    headerSection = new Composite(this, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.marginTop = UiDataProvider.STEP_HEADER_TOP_PADDING;
    layout.marginBottom = UiDataProvider.STEP_HEADER_BOTTOM_PADDING;
    headerSection.setLayout(layout);
    headerSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    // The hand cursor is set only on the header composite itself; children created later take no
    // cursor from this call.
    headerSection.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
    return headerSection;
  }

  private Composite addHeader(GuideModelStep step) {
    Composite wrapper = new Composite(headerSection, SWT.NONE);
    // Two columns: the title on the left grabbing spare width, the state icon pushed to the right.
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    wrapper.setLayout(layout);
    wrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    Composite left = new Composite(wrapper, SWT.NONE);
    GridLayout leftLayout = new GridLayout(1, false);
    leftLayout.marginWidth = 0;
    leftLayout.marginHeight = 0;
    left.setLayout(leftLayout);
    left.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    Label headerLabel = UiDataProvider.addHeaderTo(left, step.getStep());
    headerLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Composite right = new Composite(wrapper, SWT.NONE);
    GridLayout rightLayout = new GridLayout(1, false);
    rightLayout.marginWidth = 0;
    rightLayout.marginHeight = 0;
    right.setLayout(rightLayout);
    right.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));

    expandLabel = new Label(right, SWT.NONE);
    // The enlarged font is tracked so it is freed with the panel.
    expandLabel.setFont(disposeLater(UiDataProvider.createBigFont(expandLabel.getFont())));

    locked();

    return wrapper;
  }

  private Composite createBodySection() {
    bodySection = new Composite(this, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.marginTop = UiDataProvider.STEP_CONTENT_TOP_PADDING;
    layout.marginBottom = UiDataProvider.STEP_CONTENT_BOTTOM_PADDING;
    layout.verticalSpacing = UiDataProvider.STEP_CONTENT_SPACING;
    bodySection.setLayout(layout);
    GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, true);
    // The body starts collapsed; only a state refresh or setExpanded brings it into the layout.
    layoutData.exclude = true;
    bodySection.setLayoutData(layoutData);
    return bodySection;
  }

  private void addInstructions(GuideModelStep step) {
    Composite wrapper = new Composite(bodySection, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    wrapper.setLayout(layout);
    wrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    // The instructions content comes from UiDataProvider for this step and is stretched to fill
    // the wrapper.
    Composite instructionsComposite = UiDataProvider.addInstructionsTo(wrapper, step.getStep());
    instructionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  }

  private void addMarkAsComplete() {
    Composite wrapper = new Composite(bodySection, SWT.NONE);
    // Two columns with no gap: the button section on the left, the more-information link on the
    // right.
    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.horizontalSpacing = 0;
    wrapper.setLayout(layout);
    wrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    markAsCompleteSection = new Composite(wrapper, SWT.NONE);
    GridLayout leftLayout = new GridLayout(1, false);
    leftLayout.marginWidth = 0;
    leftLayout.marginHeight = 0;
    markAsCompleteSection.setLayout(leftLayout);
    markAsCompleteSection.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));

    Button markAsComplete = new Button(markAsCompleteSection, SWT.NONE);
    markAsComplete.setText(UiDataProvider.MARK_AS_COMPLETE_TEXT);
    markAsComplete.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // Only the model is told; this panel shows the new state when refresh runs.
        step.markCompleted();
      }

    });

    Composite right = new Composite(wrapper, SWT.NONE);
    GridLayout rightLayout = new GridLayout(1, false);
    rightLayout.marginWidth = 0;
    rightLayout.marginHeight = 0;
    right.setLayout(rightLayout);
    right.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

    Composite moreInformationLink = UiDataProvider.addMoreInformationLink(right, step.getStep());
    // The link helper can return null, in which case the right column stays empty.
    if (moreInformationLink != null) {
      moreInformationLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    }
  }

  /**
   * Colors and fonts created for this panel are owned by it and freed when it is disposed; null is
   * passed through without being tracked.
   */
  private <T extends Resource> T disposeLater(T res) {
    if (res != null) {
      disposables.add(res);
    }
    return res;
  }

  private void setTooltipRecursive(Control control, String tooltip) {
    // Null-safe so the recursion can be started with a header that was never created.
    if (control != null) {
      control.setToolTipText(tooltip);
      if (control instanceof Composite) {
        for (Control child : ((Composite)control).getChildren()) {
          setTooltipRecursive(child, tooltip);
        }
      }
    }
  }
}

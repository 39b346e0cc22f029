/*
 * Draws the top of the setup guide: a logo image above a two-line bold welcome message, stacked in
 * a one-column GridLayout that uses the shared margins from UiDataProvider.
 * setPostInstallationLabelVisibility hides the welcome text and, through the GridData held in a
 * field, also removes it from the layout so it leaves no empty row.
 */
package org.zeroturnaround.eclipse.feature.guide.panels;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.zeroturnaround.eclipse.feature.guide.UiDataProvider;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.StyledTextBuilder;

public class GuideHeaderPanel extends Composite {

  private final Label imageLabel;
  private final StyledText postInstallationLabel;
  /**
   * Kept as a field so the visibility setter can flip exclude on the very GridData the welcome
   * label uses.
   */
  private final GridData postInstallationLabelGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);


  public GuideHeaderPanel(Composite parent) {
    super(parent, SWT.NONE);
    GridLayout headerPanelLayout = new GridLayout();
    headerPanelLayout.marginLeft = UiDataProvider.LEFT_MARGIN;
    headerPanelLayout.marginRight = UiDataProvider.RIGHT_MARGIN;
    headerPanelLayout.marginTop = UiDataProvider.LOGO_TOP_PADDING;
    headerPanelLayout.marginBottom = UiDataProvider.LOGO_BOTTOM_PADDING;
    headerPanelLayout.verticalSpacing = UiDataProvider.LOGO_SPACING;
    // Zeroed because GridLayout adds marginWidth and marginHeight on top of the side margins; only
    // the explicit left, right, top and bottom values apply.
    headerPanelLayout.marginWidth = 0;
    headerPanelLayout.marginHeight = 0;
    setLayout(headerPanelLayout);
    // INHERIT_FORCE makes children such as the StyledText paint with this panel's background.
    setBackgroundMode(SWT.INHERIT_FORCE);
    setBackground(UiDataProvider.getBackgroundColor());

    imageLabel = createImageLabel();
    postInstallationLabel = createPostInstallationLabel();
  }


  /**
   * Changing exclude takes effect only on the next layout pass, and this method does not trigger
   * one, so the caller must re-layout the parent.
   */
  public void setPostInstallationLabelVisibility(boolean visibility) {
    postInstallationLabel.setVisible(visibility);
    postInstallationLabelGridData.exclude = !visibility;
  }

  private Label createImageLabel() {
    Label imageLabel = new Label(this, SWT.NONE);
    Image backgroundImage = RebelImage.GUIDE_HEADER.getImage();
    imageLabel.setImage(backgroundImage);
    return imageLabel;
  }


  private StyledText createPostInstallationLabel() {
    StyledText postInstallLabel = new StyledTextBuilder()
        .appendBoldText("Awesome job installing JRebel!")
        .newLine()
        .appendBoldText("Let’s get you fully set up.")
        .build(this, SWT.NONE);

    postInstallLabel.setLayoutData(postInstallationLabelGridData);
    return postInstallLabel;
  }
}

/*
 * Shows the screen that follows a finished setup: one wrapping StyledText that fills the panel,
 * holding an illustration, a larger bold thank-you line, help text and a link that calls
 * GuideModel.returnToInstructions. Margins and background come from UiDataProvider, matching the
 * step panels.
 */
package org.zeroturnaround.eclipse.feature.guide.panels;

import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.zeroturnaround.eclipse.feature.guide.UiDataProvider;
import org.zeroturnaround.eclipse.ui.RebelImage;
import org.zeroturnaround.eclipse.ui.swt.StyledTextBuilder;

public class GuideSuccessPanel extends Composite {

  public GuideSuccessPanel(Composite parent) {
    super(parent, SWT.NONE);
    GridLayout successPanelLayout = new GridLayout();
    successPanelLayout.marginLeft = UiDataProvider.LEFT_MARGIN;
    successPanelLayout.marginRight = UiDataProvider.RIGHT_MARGIN;
    successPanelLayout.marginTop = UiDataProvider.STEP_HEADER_TOP_PADDING;
    successPanelLayout.marginBottom = UiDataProvider.STEP_HEADER_BOTTOM_PADDING;
    successPanelLayout.marginWidth = 0;
    successPanelLayout.marginHeight = 0;
    setLayout(successPanelLayout);
    setBackgroundMode(SWT.INHERIT_FORCE);
    setBackground(UiDataProvider.getBackgroundColor());

    createSuccessSection();
  }

  private void createSuccessSection() {
    // The TextStyle carries a bigger font for the thank-you run alone; it comes from the panel's
    // font, while the small font for the rest of the text comes from the StyledText's own font.
    TextStyle bigFontStyle = new TextStyle();
    bigFontStyle.font = UiDataProvider.createBigFont(getFont());

    StyledText successText = new StyledTextBuilder()
        .appendImage(RebelImage.ILLUSTRATION_DUKE_THUMBUP.getImage())
        .newParagraph()
        .appendCustomStyledText("Thank you for setting up JRebel!", bigFontStyle, StyledTextBuilder.FontStyle.BOLD)
        .newParagraph()
        .appendText("Open ")
        .appendBoldText("Help > JRebel")
        .appendText(" to reconfigure JRebel or submit a support ticket.")
        .newParagraph()
        .appendLink("← Back to instructions", () -> GuideModel.getInstance().returnToInstructions())
        .build(this, SWT.WRAP);
    // Fills and grabs both directions so the wrapping text takes the panel's full width and
    // height.
    successText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    successText.setBackground(UiDataProvider.getBackgroundColor());
    // Applies a font one unit smaller to the rest of the text; the headline keeps its own larger
    // font from the TextStyle.
    Font smallFont = UiDataProvider.createSmallFont(successText.getFont());
    successText.setFont(smallFont);
    // The text owns both fonts made here.
    successText.addDisposeListener(e -> {
      smallFont.dispose();
      bigFontStyle.font.dispose();
    });
  }
}

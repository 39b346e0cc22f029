/*
 * Text and style ranges accumulate in the builder as runs are appended. build creates the widget,
 * applies the ranges in append order, and installs listeners that paint inline images and run link
 * actions. Each range's start is the text length at the moment it is appended, so ranges never
 * overlap and follow text order. Plain text, line breaks and paragraphs add text only, with no
 * range.
 */
package org.zeroturnaround.eclipse.ui.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;

/**
 * Builds a read-only {@link StyledText} from runs of plain, bold, custom-styled, link and image content.
 * A link run keeps its action in the style range's data, an image run keeps its image there.
 */
public class StyledTextBuilder {

  public enum FontStyle {
    BOLD
  }

  /** The object replacement character stands in the text for an inline image. */
  private static final String IMAGE_PLACEHOLDER = "\uFFFC";

  private final StringBuilder text = new StringBuilder();
  private final List<StyleRange> styles = new ArrayList<>();

  public StyledTextBuilder appendText(String value) {
    text.append(value);
    return this;
  }

  public StyledTextBuilder appendBoldText(String value) {
    append(value, new StyleRange()).fontStyle = SWT.BOLD;
    return this;
  }

  public StyledTextBuilder appendLink(String value, Runnable action) {
    StyleRange range = append(value, new StyleRange());
    range.underline = true;
    range.underlineStyle = SWT.UNDERLINE_LINK;
    range.data = action;
    return this;
  }

  public StyledTextBuilder appendImage(Image image) {
    StyleRange range = append(IMAGE_PLACEHOLDER, new StyleRange());
    Rectangle bounds = image.getBounds();
    // Ascent equal to the image height and zero descent make the placeholder glyph reserve the
    // image's full size above the baseline; for example, a 16x16 image reserves 16 pixels up and
    // 16 across.
    range.metrics = new GlyphMetrics(bounds.height, 0, bounds.width);
    range.data = image;
    return this;
  }

  public StyledTextBuilder appendCustomStyledText(String value, TextStyle textStyle, FontStyle fontStyle) {
    StyleRange range = append(value, new StyleRange(textStyle));
    if (fontStyle == FontStyle.BOLD) {
      range.fontStyle = SWT.BOLD;
    }
    return this;
  }

  public StyledTextBuilder newLine() {
    text.append('\n');
    return this;
  }

  public StyledTextBuilder newParagraph() {
    text.append("\n\n");
    return this;
  }

  private StyleRange append(String value, StyleRange range) {
    // Offsets are taken before appending: after appendText("Go "), appendLink("here", r) gives
    // start 3 and length 4.
    range.start = text.length();
    range.length = value.length();
    text.append(value);
    styles.add(range);
    return range;
  }

  public StyledText build(Composite parent, int style) {
    StyledText styledText = new StyledText(parent, style | SWT.READ_ONLY);
    styledText.setEditable(false);
    // Removing the caret keeps the read-only text from showing a text cursor.
    styledText.setCaret(null);
    styledText.setText(text.toString());
    for (StyleRange range : styles) {
      // StyledText ignores fontStyle on a run with its own font, so such a run gets a bold copy of that font.
      if (range.font != null && range.fontStyle != SWT.NORMAL) {
        Font font = FontDescriptor.createFrom(range.font).setStyle(range.fontStyle).createFont(styledText.getDisplay());
        // The derived font belongs to this widget and is disposed with it.
        styledText.addDisposeListener(e -> font.dispose());
        range.font = font;
      }
      styledText.setStyleRange(range);
    }
    styledText.addPaintObjectListener(event -> {
      if (event.style.data instanceof Image) {
        // event.y + event.ascent is the line's baseline; subtracting the glyph ascent, which is
        // the image height, puts the image's bottom on the baseline.
        event.gc.drawImage((Image) event.style.data, event.x, event.y + event.ascent - event.style.metrics.ascent);
      }
    });
    // The hand cursor shows only while the pointer is over a link run; null restores the default
    // cursor.
    styledText.addListener(SWT.MouseMove, event -> styledText.setCursor(
        linkAt(styledText, event.x, event.y) == null ? null : styledText.getDisplay().getSystemCursor(SWT.CURSOR_HAND)));
    styledText.addListener(SWT.MouseUp, event -> {
      Runnable link = linkAt(styledText, event.x, event.y);
      // Only a left-button release runs the link.
      if (event.button == 1 && link != null) {
        link.run();
      }
    });
    return styledText;
  }

  private static Runnable linkAt(StyledText styledText, int x, int y) {
    int offset = styledText.getOffsetAtPoint(new Point(x, y));
    // A negative offset means no character lies under the point.
    StyleRange range = offset < 0 ? null : styledText.getStyleRangeAtOffset(offset);
    return range != null && range.data instanceof Runnable ? (Runnable) range.data : null;
  }
}

/*
 * Builds a StyledText in a real shell through a chained builder, then checks the resulting text,
 * its read-only state, the style at chosen offsets and that clicking the link runs its callback.
 * The shell and image are created on the current thread's display for each test and disposed after
 * it, so the test must run on a thread that owns a Display.
 */
package org.zeroturnaround.eclipse.ui.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class StyledTextBuilderIT {

  private final Shell shell = new Shell(Display.getCurrent());
  private final Image image = new Image(Display.getCurrent(), 16, 12);

  @After
  public void dispose() {
    shell.dispose();
    image.dispose();
  }

  @Test
  public void buildsReadOnlyTextWithBoldCustomImageAndClickableLinkRuns() {
    TextStyle bigFont = new TextStyle();
    bigFont.font = shell.getFont();
    AtomicBoolean clicked = new AtomicBoolean();
    StyledText text = new StyledTextBuilder()
        .appendText("plain ")
        .appendBoldText("bold")
        .newLine()
        .appendCustomStyledText("title", bigFont, StyledTextBuilder.FontStyle.BOLD)
        .appendImage(image)
        .newParagraph()
        .appendLink("link", () -> clicked.set(true))
        .build(shell, SWT.WRAP);
    text.setSize(400, 200);

    // Offsets follow from this string: "bold" starts at 6, "title" at 11, the image placeholder
    // sits at 16 and "link" at 19, which are the offsets checked below.
    assertEquals("plain bold\ntitle\uFFFC\n\nlink", text.getText());
    assertFalse(text.getEditable());
    assertNull(text.getCaret());
    assertEquals(SWT.BOLD, text.getStyleRangeAtOffset(6).fontStyle);
    // The custom run's bold shows in its font's data, not in fontStyle.
    assertEquals(SWT.BOLD, text.getStyleRangeAtOffset(11).font.getFontData()[0].getStyle() & SWT.BOLD);
    // The width matches the 16-pixel image created above.
    assertEquals(16, text.getStyleRangeAtOffset(16).metrics.width);

    StyleRange link = text.getStyleRangeAtOffset(19);
    assertEquals(SWT.UNDERLINE_LINK, link.underlineStyle);
    Point at = text.getLocationAtOffset(19);
    Event event = new Event();
    event.button = 1;
    // The one-pixel offset puts the click inside the link's first character rather than on its
    // edge.
    event.x = at.x + 1;
    event.y = at.y + 1;
    text.notifyListeners(SWT.MouseUp, event);
    assertTrue(clicked.get());
  }
}

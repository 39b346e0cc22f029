/*
 * Waiting loops over the display's event queue until a condition holds or a 30-second deadline
 * passes, and lookups walk the guide part's widget tree depth-first. Clicks are delivered by
 * notifying widget listeners directly with synthetic events, not through the operating system. The
 * GuideState rule snapshots the plug-in's preference node before each test and rewrites it
 * afterwards, so tests that mark steps or disable the guide leave no trace.
 */
package org.zeroturnaround.eclipse.feature.guide;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zeroturnaround.jrebel.ide.common.guide.GuidePreferences;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.rules.ExternalResource;
import org.zeroturnaround.eclipse.feature.guide.panels.StepPanel;
import org.zeroturnaround.eclipse.feature.guide.utils.MPartUtil;
import org.zeroturnaround.eclipse.feature.guide.utils.MPerspectiveUtil;

/**
 * Shared steps of the workbench tests. The tests own the UI thread, so waiting means pumping its event loop.
 */
final class GuideTestSupport {

  private GuideTestSupport() {}

  static void waitUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // fail throws, which ends the loop.
        fail("Timed out waiting for " + what);
      }
      pumpOnce();
    }
  }

  static void pump(long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      pumpOnce();
    }
  }

  private static void pumpOnce() {
    // Display.getCurrent is null off the UI thread, so callers must be on it. readAndDispatch
    // returns false on an empty queue, and the short sleep then keeps the loop from spinning.
    if (!Display.getCurrent().readAndDispatch()) {
      try {
        Thread.sleep(5);
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag so the caller can still see it.
        Thread.currentThread().interrupt();
      }
    }
  }

  /** earlyStartup runs in a background job shortly after the workbench is up and opens the guide a second later. */
  static void waitForStartup() {
    waitUntil("the guide opened at startup", () -> guideView() != null);
  }

  static IWorkbenchPage activePage() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  static IViewPart guideView() {
    return activePage().findView(SetupGuideViewPart.VIEW_PART_ID);
  }

  static void closeGuide() {
    IViewPart view = guideView();
    // Does nothing when the guide is not open.
    if (view != null) {
      activePage().hideView(view);
    }
  }

  static void executeOpenCommand() throws Exception {
    PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(SetupGuideViewPart.COMMAND_ID, null);
    waitUntil("the guide view", () -> guideView() != null);
    // Waiting for the panels to have width means coordinates and clicks land on laid-out widgets.
    waitUntil("the guide's layout", () -> find((Composite) guidePart().getWidget(), StepPanel.class).stream()
        .allMatch(panel -> panel.getSize().x > 0));
  }

  static MPart guidePart() {
    return guideView().getSite().getService(MPart.class);
  }

  static EModelService modelService() {
    return PlatformUI.getWorkbench().getService(EModelService.class);
  }

  /** The part's stack is the last child of the perspective's horizontal root sash container. */
  static boolean isDockedRight(MPart part) {
    MPartSashContainer root = MPerspectiveUtil.findPerspectiveSashContainer(MPerspectiveUtil.findCurrentlyVisiblePerspective());
    List<MPartSashContainerElement> children = root.getChildren();
    // Docked right means the root is laid out horizontally and its last child is the container
    // holding the part.
    return root.isHorizontal() && children.get(children.size() - 1) == MPartUtil.getParent(part);
  }

  static void completeAllSteps() {
    for (Step step : Step.values()) {
      // Marking in Step order leaves RELOAD last, so the final call finds the guide completed and
      // asks listeners for the success panel.
      GuideModel.getInstance().getGuideModelSteps().get(step).markCompleted();
    }
  }

  static <T extends Control> List<T> find(Composite root, Class<T> type) {
    List<T> found = new ArrayList<>();
    // The walk is depth-first and in child order. The root itself is never included, and matches
    // nested inside a match are found too.
    for (Control child : root.getChildren()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Composite) {
        found.addAll(find((Composite) child, type));
      }
    }
    return found;
  }

  static StyledText findText(String part) {
    Composite view = (Composite) guidePart().getWidget();
    for (StyledText text : find(view, StyledText.class)) {
      if (text.getText().contains(part)) {
        return text;
      }
    }
    // An AssertionError makes a missing text fail the test.
    throw new AssertionError("No text with " + part);
  }

  static void clickLink(StyledText text, String link) {
    int offset = text.getText().indexOf(link);
    assertTrue(link, offset >= 0);
    // Offset + 1 and the one-pixel shift put the point inside the link's second character; for a
    // link at offset 3, that is inside the character at offset 4.
    Point location = text.getLocationAtOffset(offset + 1);
    Event event = new Event();
    event.button = 1;
    event.x = location.x + 1;
    event.y = location.y + 1;
    // MouseUp with button 1 is the event that the builder's link listener acts on.
    text.notifyListeners(SWT.MouseUp, event);
  }

  /**
   * Clicks a link that opens a modal dialog. The dialog blocks the UI thread in its own event loop, so a runnable
   * queued before the click reads the dialog's title and texts there, then closes it.
   */
  static String clickLinkReadingDialog(StyledText text, String link) {
    StringBuilder seen = new StringBuilder();
    // JFace windows store themselves as their shell's data, which picks out the dialog among the
    // open shells.
    Display.getCurrent().asyncExec(() -> {
      for (Shell shell : Display.getCurrent().getShells()) {
        if (shell.getData() instanceof Window) {
          seen.append(shell.getText());
          find(shell, Label.class).forEach(label -> seen.append('\n').append(label.getText()));
          ((Window) shell.getData()).close();
        }
      }
    });
    clickLink(text, link);
    // If the click opens no dialog, the runnable has not run yet and the result is empty.
    return seen.toString();
  }

  /** Saves the guide's preferences before a test and puts them back after it. */
  static class GuideState extends ExternalResource {

    private final Map<String, String> saved = new HashMap<>();

    @Override
    protected void before() throws Throwable {
      IEclipsePreferences node = GuidePreferences.node();
      // Only this node's own keys are saved, not those of child nodes.
      for (String key : node.keys()) {
        saved.put(key, node.get(key, null));
      }
    }

    @Override
    protected void after() {
      restore();
    }

    void restore() {
      try {
        IEclipsePreferences node = GuidePreferences.node();
        // Clearing first also drops keys the test added; the flush writes the restored values to
        // the store.
        node.clear();
        saved.forEach(node::put);
        node.flush();
      }
      catch (Exception e) {
        // after cannot throw checked exceptions, so failures are wrapped.
        throw new IllegalStateException(e);
      }
    }
  }
}

package org.zeroturnaround.eclipse.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class EclipseUtil {

  private EclipseUtil() {}

  /**
   * Runs the runnable at once when called on the UI thread, else asynchronously on it; never blocks.
   */
  public static void runInUiThread(Runnable runnable) {
    Display display = PlatformUI.getWorkbench().getDisplay();
    // On the UI thread the runnable runs before this returns. From any other thread, this returns
    // before the runnable runs.
    if (display.getThread() == Thread.currentThread()) {
      runnable.run();
    }
    else {
      display.asyncExec(runnable);
    }
  }

  public static IProject[] getAllProjects() {
    return ResourcesPlugin.getWorkspace().getRoot().getProjects();
  }
}

package org.zeroturnaround.eclipse.preferences;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the product's configuration centre, which is not part of this build: each page opens a plain
 * information dialog naming the page, and the instructions, that the real centre would show.
 */
public class JRebelConfigCenterProxy {

  private JRebelConfigCenterProxy() {}

  public static void openConfigCenterProjectsPage() {
    openPage("Projects", "Enable the plug-in for your projects here.");
  }

  public static void openConfigCenterStartupPage() {
    openPage("Startup", "Review how application servers are started.");
  }

  public static void openConfigCenterStartupPageWithCLI() {
    openPage("Startup", "Instructions for servers run from the command line.");
  }

  public static void openConfigCenterStartupPageWithRemote() {
    openPage("Startup", "Instructions for servers run remotely.");
  }

  private static void openPage(String page, String instructions) {
    // Display.getCurrent() is null off the UI thread, so callers must be on it. The message's
    // first line "Configuration > page" is what tests search for. The three Startup variants
    // differ only in their instructions.
    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Configuration: " + page,
        "Configuration > " + page + "\n\n" + instructions);
  }
}

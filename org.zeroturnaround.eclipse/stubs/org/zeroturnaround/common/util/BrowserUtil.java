package org.zeroturnaround.common.util;

import org.eclipse.swt.program.Program;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Replacement for the product's browser helper, which is not part of this build: opens an address in the system's
 * default browser; a failure is logged, never thrown.
 */
public class BrowserUtil {

  private static final Log log = Log.getInstance(BrowserUtil.class);

  private BrowserUtil() {}

  public static void silentOpenLink(String href) {
    try {
      // launch returns false when nothing handles the address. That case and a thrown
      // RuntimeException are both only logged.
      if (!Program.launch(href)) {
        log.warn("Failed to open {} in the system browser", href);
      }
    }
    catch (RuntimeException e) {
      // Log treats the trailing exception as the stack trace, not as a {} value.
      log.warn("Failed to open {} in the system browser", href, e);
    }
  }
}

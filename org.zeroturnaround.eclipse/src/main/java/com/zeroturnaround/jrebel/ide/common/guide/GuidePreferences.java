package com.zeroturnaround.jrebel.ide.common.guide;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The guide's persistent state: the plug-in's preferences in the installation's configuration area, flushed on
 * every change so that they survive a restart.
 */
public final class GuidePreferences {

  private static final Log log = Log.getInstance(GuidePreferences.class);

  private static final String NODE = "org.zeroturnaround.eclipse";

  private GuidePreferences() {}

  public static IEclipsePreferences node() {
    // Every caller gets this same configuration-scope node, so the keys used by the messenger, the
    // model and the pilot share one namespace and must stay distinct.
    return ConfigurationScope.INSTANCE.getNode(NODE);
  }

  public static void put(String key, String value) {
    IEclipsePreferences node = node();
    node.put(key, value);
    try {
      // A failed flush is only logged. The value stays in memory for this run but may be gone
      // after a restart.
      node.flush();
    }
    catch (BackingStoreException e) {
      log.error("Failed to save the setup guide preference {}", key, e);
    }
  }
}

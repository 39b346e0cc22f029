/*
 * Activator that keeps the running bundle instance in a static field from the end of start until
 * the beginning of stop; getDefault returns null outside that span.
 */
package org.zeroturnaround.eclipse;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator.
 */
public class RebelPlugin extends AbstractUIPlugin {

  private static RebelPlugin plugin;

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  public static RebelPlugin getDefault() {
    return plugin;
  }
}

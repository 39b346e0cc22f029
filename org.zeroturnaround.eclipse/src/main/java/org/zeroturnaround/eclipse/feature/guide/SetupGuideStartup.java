/*
 * Runs at workbench early startup to set up the guide: it saves the pilot status to preferences,
 * adds the menu entry and then schedules the automatic open, skipping all three when the e4
 * bundles are missing. The finally block posts an INITIALIZED event through OSGi EventAdmin on
 * every path, including the early return and exceptions, so listeners always learn that startup
 * has finished.
 */
package org.zeroturnaround.eclipse.feature.guide;

import com.zeroturnaround.jrebel.ide.common.guide.pilot.SetupGuidePilot;

import java.util.Dictionary;

import org.eclipse.ui.IStartup;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.feature.guide.utils.E4BundleUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

public class SetupGuideStartup implements IStartup {

  private static final Log log = Log.getInstance(SetupGuideStartup.class);

  @Override
  public void earlyStartup() {
    try {
      if (!E4BundleUtil.isE4BundlesPresent()) {
        log.warn("Not enabling Setup Guide feature since required e4 bundles are missing.");
        return;
      }

      SetupGuidePilot.savePilotStatusToPrefs();

      SetupGuideMenuEntryUtil.addSetupGuideMenuEntry();

      OpenSetupGuideHandler.scheduleSetupGuideOpen();
    }
    finally {
      // Notify event listeners that startup is initialized
      BundleContext bundleContext = RebelPlugin.getDefault().getBundle().getBundleContext();
      ServiceReference<EventAdmin> serviceReference = bundleContext.getServiceReference(EventAdmin.class);
      EventAdmin eventAdmin = bundleContext.getService(serviceReference);
      // postEvent delivers asynchronously, and the event carries no properties.
      eventAdmin.postEvent(new Event("org/zeroturnaround/eclipse/feature/guide/INITIALIZED", (Dictionary) null));
    }
  }

}

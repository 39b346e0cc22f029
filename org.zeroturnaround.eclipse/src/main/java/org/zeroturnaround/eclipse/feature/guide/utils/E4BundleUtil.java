package org.zeroturnaround.eclipse.feature.guide.utils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Probes once whether the e4 workbench model is usable, so that callers can guard code touching e4
 * types behind isE4BundlesPresent().
 */
public final class E4BundleUtil {

  private static final Log log = Log.getInstance(E4BundleUtil.class);

  /**
   * This is a list of classes from e4 bundles that are needed to move the Setup Guide. This list might need to be changed at any point when Eclipse platform code
   * changes.
   */
  private static final List<String> REQUIRED_CLASSES = Arrays.asList(
      "org.eclipse.e4.ui.model.application.ui.advanced.MPerspective", //
      "org.eclipse.e4.ui.model.application.ui.basic.MPart", //
      "org.eclipse.e4.ui.model.application.ui.basic.MPartStack", //
      "org.eclipse.e4.ui.model.application.ui.basic.MStackElement", //
      "org.eclipse.e4.ui.model.application.ui.basic.MWindow", //
      "org.eclipse.e4.ui.model.application.ui.basic.impl.BasicFactoryImpl", //
      "org.eclipse.e4.ui.workbench.modeling.EModelService", //
      "org.eclipse.e4.ui.workbench.modeling.EPartService", //
      "org.eclipse.e4.ui.model.application.commands.MCommand", //
      "org.eclipse.e4.ui.model.application.MApplication", //
      "org.eclipse.e4.ui.model.application.ui.menu.MMenu" //
  );

  /**
   * Evaluated once at class initialization, so the log entry for a missing class is written at
   * most once and the result never changes afterwards.
   */
  private static final boolean REQUIRED_CLASSES_PRESENT = requiredClassesPresent();

  /**
   * Checks that every required E4 class can be loaded.
   */
  private static boolean requiredClassesPresent() {
    for (String requiredClass : REQUIRED_CLASSES) {
      try {
        // Stops at the first missing class; the remaining names are not checked or logged.
        Class.forName(requiredClass);
      } catch (ClassNotFoundException e) {
        log.error("Disabling OpenSetupGuideHandler from showing Setup Guide since one of the required classes '{}' is missing from classpath", requiredClass, e);
        return false;
      }
    }
    return true;
  }

  /**
   * True only when every required class loads and the handler lookup does not report a missing
   * handler.
   */
  public static boolean isE4BundlesPresent() {
    if (REQUIRED_CLASSES_PRESENT && canFindHandlerForSetupGuide()) {
      return true;
    }
    return false;
  }

  /**
   * Check for handler existence. Any failure during the lookup counts as found.
   */
  private static boolean canFindHandlerForSetupGuide() {
    // A null service or workbench ends up in the catch and is treated as found, so only a
    // confirmed missing command or handler returns false.
    try {
      ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
      Command command = commandService.getCommand("org.zeroturnaround.eclipse.commands.openSetupGuide");
      if (command != null && command.getHandler() != null) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      // Lookup failures count as found, so they do not disable the Setup Guide.
      return true;
    }
  }

}

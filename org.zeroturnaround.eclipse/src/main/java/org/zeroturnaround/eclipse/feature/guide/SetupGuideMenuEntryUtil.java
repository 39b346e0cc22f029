/*
 * Inserts a menu item for the open-setup-guide command into an existing main-menu submenu by
 * editing the e4 application model directly. addSetupGuideMenuEntry looks up the target menu and
 * the command by element id, creating a bare command element when none exists, then appends a
 * handled item bound to it. Any exception is caught and logged, so failures never propagate to the
 * caller.
 */
package org.zeroturnaround.eclipse.feature.guide;

import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

class SetupGuideMenuEntryUtil {

  private static final Log log = Log.getInstance(SetupGuideMenuEntryUtil.class);

  /**
   * Adds a "Setup Guide" item to the Help > JRebel menu through the menu model.
   */
  static void addSetupGuideMenuEntry() {
    try {
      EModelService modelService = PlatformUI.getWorkbench().getService(EModelService.class);
      MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);

      // Without the target menu nothing is added, and the command lookup is never reached.
      MMenu jrebelMenu = findJRebelMenu(modelService, application);
      if (jrebelMenu == null) {
        log.error("Failed to add Setup Guide to Help > JRebel since the menu was not found.");
        return;
      }

      MCommand openSetupGuideCommand = findOpenSetupGuideCommand(modelService, application);

      // The item is appended after the submenu's existing children; no check is made for an item
      // added earlier, so each call adds another one.
      MHandledMenuItem setupGuideMenuItem = MMenuFactory.INSTANCE.createHandledMenuItem();
      setupGuideMenuItem.setCommand(openSetupGuideCommand);
      setupGuideMenuItem.setLabel("Setup Guide");

      jrebelMenu.getChildren().add(setupGuideMenuItem);
    }
    catch (Exception e) {
      log.error("Failed to add Setup Guide to Help > JRebel due to exception.", e);
    }
  }

  @Nullable
  private static MMenu findJRebelMenu(EModelService modelService, MApplication application) {
    // The EModelService search flags choose which parts of the model are searched. When several
    // matches are found, the first one is used.
    List<MMenu> menus = modelService
        .findElements(application, "org.zeroturnaround.eclipse.menus.jrebelHelpParentMenu", MMenu.class, null,
            EModelService.IN_MAIN_MENU);
    // An empty result means the parent menu is not in the model; the caller logs this and stops.
    if (menus.isEmpty()) {
      return null;
    }
    return menus.get(0);
  }

  /**
   * Never returns null: when no command with this id exists anywhere in the model, a new MCommand
   * carrying only that element id is created and returned, without being added to the application
   * here.
   */
  @NotNull
  private static MCommand findOpenSetupGuideCommand(EModelService modelService, MApplication application) {
    List<MCommand> commands = modelService
        .findElements(application, "org.zeroturnaround.eclipse.commands.openSetupGuide", MCommand.class, null,
            EModelService.ANYWHERE);
    if (commands.isEmpty()) {
      MCommand openSetupGuideCommand = modelService.createModelElement(MCommand.class);
      openSetupGuideCommand.setElementId("org.zeroturnaround.eclipse.commands.openSetupGuide");
      return openSetupGuideCommand;
    }
    else {
      return commands.get(0);
    }
  }

}

/*
 * Opens and closes the setup guide view in the Eclipse workbench, either from the menu command
 * through execute or automatically one delay after startup through scheduleSetupGuideOpen. Each
 * open path first requires E4BundleUtil.isE4BundlesPresent(), then moves the work onto the UI
 * thread and places the view on the right edge of the visible perspective. The first open also
 * subscribes, once per JVM through a static AtomicBoolean, to perspective-opened events so the
 * guide reappears when one of four listed perspectives opens. GuideModel's messenger is the shared
 * state that is read for completion and disabled flags and updated with the guide's state.
 */
package org.zeroturnaround.eclipse.feature.guide;

import com.zeroturnaround.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.zeroturnaround.jrebel.ide.common.guide.model.GuideModel;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.osgi.service.event.Event;
import org.zeroturnaround.eclipse.feature.guide.utils.E4BundleUtil;
import org.zeroturnaround.eclipse.feature.guide.utils.MPartUtil;
import org.zeroturnaround.eclipse.feature.guide.utils.MPerspectiveUtil;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.EclipseUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Command handler whose execute always returns null; every other method is static so startup code
 * can call it without a handler instance.
 */
public class OpenSetupGuideHandler extends AbstractHandler {

  private static final Log log = Log.getInstance(OpenSetupGuideHandler.class);

  /**
   * Seconds between scheduleSetupGuideOpen returning and openSetupGuide running on the shared
   * scheduler.
   */
  private static final int DELAY_IN_SECONDS = 1;
  /**
   * Flipped by the first openSetupGuide call; compareAndSet lets only one caller subscribe, even
   * if the menu command and the scheduler open at the same moment.
   */
  private static final AtomicBoolean perspectiveOpenHandlerRegistered = new AtomicBoolean();

  @Override
  public Object execute(ExecutionEvent executionEvent) {
    if (!E4BundleUtil.isE4BundlesPresent()) {
      return null;
    }
    // The placement work is handed to runInUiThread and its failures are only logged there, so
    // guideOpenedFromMenu is recorded whether or not the view was actually placed.
    openSetupGuide();
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    messenger.guideOpenedFromMenu();
    return null;
  }

  /**
   * There is no side-effect if guide is not open.
   */
  static void closeAllSetupGuides() {
    if (!E4BundleUtil.isE4BundlesPresent()) {
      return;
    }
    // Both close strategies run in one UI-thread task: the e4 model pass first, then the workbench
    // page pass, which runs even when the e4 pass closed parts.
    EclipseUtil.runInUiThread(() -> {
      // Records whether the e4 pass was unusable; it only decides whether an exception in the page
      // pass gets logged.
      boolean modelServiceFailed = false;

      // Try to close Setup Guide using e4 API
      EModelService modelService = PlatformUI.getWorkbench().getService(EModelService.class);
      if (modelService == null) {
        modelServiceFailed = true;
        log.error("Unable to close Setup Guide since EModelService is null. Trying to close them using non-e4 apis.");
      }
      else {
        List<MPart> setupGuideParts = MPartUtil.findParts(modelService, SetupGuideViewPart.VIEW_PART_ID);
        // An empty result is treated like a missing service, so a later page-pass exception is
        // then logged.
        if (!setupGuideParts.isEmpty()) {
          for (MPart setupGuidePart : setupGuideParts) {
            MPartUtil.closePart(modelService, setupGuidePart);
          }
        }
        else {
          modelServiceFailed = true;
          log.warn("No Setup Guide views were found for closing. Trying to close them using non-e4 apis.");
        }
      }

      // As alternative, try to close Setup Guide using non-e4 API
      try {
        // Hides the view by id in every page of every window; pages without it are skipped.
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
          for (IWorkbenchPage page : window.getPages()) {
            IViewPart view = page.findView(SetupGuideViewPart.VIEW_PART_ID);
            if (view != null) {
              page.hideView(view);
            }
          }
        }
      }
      catch (Exception e) {
        // When the e4 pass did close parts, exceptions here are dropped without a log entry.
        if (modelServiceFailed) {
          log.warn("Failed to close active Setup Guide using non-e4 apis due to exception. {}", e.toString());
        }
      }
    });
  }

  /**
   * Checks, in this order, whether the guide is completed, disabled by configuration or disabled
   * from the UI, and schedules the open only when none applies. Only the configuration case also
   * reports guideDisabled; the UI-disabled case records no state.
   */
  static void scheduleSetupGuideOpen() {
    if (!E4BundleUtil.isE4BundlesPresent()) {
      return;
    }

    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    if (GuideModel.getInstance().isGuideCompleted()) {
      log.info("Skipping setup guide as it was already completed");
      messenger.setGuideState(SetupGuideMessenger.OverallState.NOT_APPLICABLE);
    }
    else if (messenger.isDisabledInConfiguration()) {
      log.info("Skipping setup guide as it was disabled from configuration");
      messenger.guideDisabled();
      messenger.setGuideState(SetupGuideMessenger.OverallState.DISABLED_BY_FLAG);
    }
    else if (messenger.isDisabledFromUi()) {
      log.info("Skipping setup guide as it was disabled from ui");
    }
    else {
      // A workspace without Java projects only changes the recorded state; the open is still
      // scheduled below.
      if (workspaceContainsNoJavaProjects()) {
        log.info("Setting setup guide state to NO_JAVA_PROJECTS as no Java projects were found");
        messenger.setGuideState(SetupGuideMessenger.OverallState.NO_JAVA_PROJECTS);
      }
      log.info("Schedule showing setup guide in {} seconds", DELAY_IN_SECONDS);
      messenger.guideScheduledToOpen();
      // Runs openSetupGuide on a scheduler thread after DELAY_IN_SECONDS; openSetupGuide then
      // moves the widget work onto the UI thread.
      SharedScheduler.getExecutor().schedule(OpenSetupGuideHandler::openSetupGuide, DELAY_IN_SECONDS, TimeUnit.SECONDS);
    }
  }

  /**
   * Returns true for an empty workspace and stops at the first project that ProjectHelper reports
   * as Java.
   */
  private static boolean workspaceContainsNoJavaProjects() {
    for (IProject project : EclipseUtil.getAllProjects()) {
      if (ProjectHelper.isJavaProject(project)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Shared by the menu command and the scheduled startup open, so the subscription below is made
   * by whichever of them runs first.
   */
  private static void openSetupGuide() {
    if (!E4BundleUtil.isE4BundlesPresent()) {
      return;
    }

    // Register perspective open event handler
    if (perspectiveOpenHandlerRegistered.compareAndSet(false, true)) {
      // The subscription stays for the rest of the session; nothing in this class unsubscribes it.
      IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);
      broker.subscribe(UIEvents.UILifeCycle.PERSPECTIVE_OPENED, (event) -> {
        handlePerspectiveOpen(event);
      });
    }

    // Open Setup Guide view using UI thread
    EclipseUtil.runInUiThread(() -> {
          // Uses whichever perspective is visible when the task runs; if there is none, only an
          // error is logged.
          MPerspective perspective = MPerspectiveUtil.findCurrentlyVisiblePerspective();
          if (perspective != null) {
            try {
              showSetupGuideOnRightSideOfPerspective(perspective);
            }
            catch (Exception e) {
              log.error("Failed to open Setup Guide due to exception.", e);
            }
          }
          else {
            log.error("Failed to find a perspective where to show the Setup Guide");
          }
        }
    );
  }

  /**
   * Acts only when the element is an MPerspective, the guide is not disabled from the UI or
   * configuration, and the id is one of the four below. Example: opening the Debug perspective
   * with an unfinished guide shows the guide there, while any other perspective id is ignored.
   */
  private static void handlePerspectiveOpen(Event event) {
    Object element = event.getProperty(UIEvents.EventTags.ELEMENT);
    if (!(element instanceof MPerspective)) {
      return;
    }

    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    if (messenger.isDisabledFromUi()) {
      return;
    }
    if (messenger.isDisabledInConfiguration()) {
      return;
    }

    MPerspective perspective = (MPerspective) element;
    String id = perspective.getElementId();
    if (!(id.equals("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective")
        || id.equals("org.eclipse.debug.ui.DebugPerspective")
        || id.equals("org.eclipse.jdt.ui.JavaPerspective")
        || id.equals("org.eclipse.jst.j2ee.J2EEPerspective"))) {
      // Not interested in this perspective open event
      return;
    }

    // Completion is checked last, so only the four listed perspectives produce this log line.
    if (GuideModel.getInstance().isGuideCompleted()) {
      log.info("Perspective {} was opened but setup-guide is marked completed so not showing", id);
    }
    else {
      log.info("Perspective {} was opened, showing setup-guide", id);
      EclipseUtil.runInUiThread(() -> {
            try {
              showSetupGuideOnRightSideOfPerspective(perspective);
            }
            catch (Exception e) {
              log.error("Failed to open Setup Guide due to exception.", e);
            }
          }
      );
    }
  }

  /**
   * Takes the part service of the perspective's window, falling back to the workbench-wide one,
   * then finds or creates the view part, makes it visible and docks it on the right. Each missing
   * service or part ends the method with a log line and nothing shown.
   */
  private static void showSetupGuideOnRightSideOfPerspective(@NotNull MPerspective perspective) {
    EModelService modelService = PlatformUI.getWorkbench().getService(EModelService.class);
    if (modelService == null) {
      log.warn("Unable to show setup guide since EModelService is null.");
      return;
    }
    EPartService partService = MPartUtil.findWindowSpecificPartService(modelService, perspective);
    if (partService == null) {
      log.warn("Unable to find window specific part service for perspective.");

      // Fallback to app-specific Epart service for the whole workbench
      partService = PlatformUI.getWorkbench().getService(EPartService.class);

      if (partService == null) {
        log.warn("Unable to show Setup Guide since no EPartService was found.");
        return;
      }
    }

    MPart setupGuidePart = MPartUtil.findOrCreatePart(partService, SetupGuideViewPart.VIEW_PART_ID);
    if (setupGuidePart == null) {
      log.error("Failed to find or create an MPart for " + SetupGuideViewPart.class.getSimpleName());
      return;
    }

    MPartUtil.showPart(partService, setupGuidePart, EPartService.PartState.VISIBLE);

    // The move is skipped when the layout already matches, so repeated opens leave a docked guide
    // where it is.
    if (!partIsInRightSideOfPerspective(setupGuidePart, perspective)) {
      MPartUtil.movePartToEdgeOfPerspective(modelService, perspective, setupGuidePart, MPartUtil.PartLocation.RIGHT, 0.33f);
    }
  }

  /**
   * True only for the chain sash container, then stack, then part, where that sash is the
   * perspective's own container, is horizontal and has the guide's stack as its last child.
   * Example: a horizontal sash with children [editorStack, guideStack] gives true; [guideStack,
   * editorStack] or a vertical sash gives false.
   */
  private static boolean partIsInRightSideOfPerspective(@NotNull MPart setupGuidePart,
                                                        @NotNull MPerspective perspective) {
    // Check that parent structure of part matches "sash container -> stack -> part"
    MElementContainer setupGuideParentStack = MPartUtil.getParent(setupGuidePart);
    if (!(setupGuideParentStack instanceof MPartStack)) {
      return false;
    }
    MElementContainer setupGuideParentSashContainer = MPartUtil.getParent(setupGuideParentStack);
    if (!(setupGuideParentSashContainer instanceof MPartSashContainer)) {
      return false;
    }

    // Check that sash container of perspective has horizontal layout and setup guide part stack is its last child
    MPartSashContainer perspectiveSashContainer = MPerspectiveUtil.findPerspectiveSashContainer(perspective);
    // A null perspective container or a different parent sash falls through to false.
    if (perspectiveSashContainer != null && perspectiveSashContainer.equals(setupGuideParentSashContainer)) {
      List<MPartSashContainerElement> containerChildren = perspectiveSashContainer.getChildren();
      if (!containerChildren.isEmpty()) {
        MPartSashContainerElement lastChild = containerChildren.get(containerChildren.size() - 1);
        if (setupGuideParentStack.equals(lastChild)) {
          return perspectiveSashContainer.isHorizontal();
        }
      }
    }

    return false;
  }

}

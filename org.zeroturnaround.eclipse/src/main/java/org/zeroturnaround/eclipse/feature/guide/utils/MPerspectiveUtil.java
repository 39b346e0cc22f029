/*
 * Finds the perspective the user is currently viewing in the Eclipse e4 application model, and the
 * top-level sash container inside it. findCurrentlyVisiblePerspective works through three
 * fallbacks: the active perspective of the active part's window, then the perspective its parent
 * container has selected, then the first perspective found anywhere in the application. Every
 * lookup is guarded by E4BundleUtil.isE4BundlesPresent, so no e4 service is queried when the
 * required classes are missing or the command lookup reports no handler.
 * MPartUtil.movePartToEdgeOfPerspective uses findPerspectiveSashContainer as the container into
 * which a new part stack is inserted.
 */
package org.zeroturnaround.eclipse.feature.guide.utils;

import java.util.Collections;
import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class MPerspectiveUtil {

  private static final Log log = Log.getInstance(MPerspectiveUtil.class);

  /**
   * Find and return MPartSashContainer of given perspective.
   */
  @Nullable
  public static MPartSashContainer findPerspectiveSashContainer(@NotNull MPerspective perspective) {
    // Only the first child is examined. If it is not a sash container, for example a lone part
    // stack, null is returned and the caller logs an error and abandons the move.
    if (!perspective.getChildren().isEmpty()) {
      MPartSashContainerElement perspectiveChild = perspective.getChildren().get(0);
      if (perspectiveChild instanceof MPartSashContainer) {
        return (MPartSashContainer) perspectiveChild;
      }
    }
    return null;
  }

  /**
   * Find active perspective. Use selected perspective as fallback.
   */
  @Nullable
  public static MPerspective findCurrentlyVisiblePerspective() {
    if (!E4BundleUtil.isE4BundlesPresent()) {
      return null;
    }
    EModelService modelService = PlatformUI.getWorkbench().getService(EModelService.class);
    if (modelService == null) {
      log.warn("Unable to find currently visible perspective since EModelService is null.");
      return null;
    }
    MPerspective perspective = findActivePerspective(modelService);
    if (perspective != null) {
      log.info("Found active perspective: {}", perspective);
      return perspective;
    }

    // Reached when no part is active or its window has no active perspective. The full list is
    // fetched once and reused by both remaining fallbacks.
    List<MPerspective> perspectives = findAllPerspectives(modelService);
    perspective = findSelectedPerspective(perspectives);
    if (perspective != null) {
      log.info("Found selected perspective: {}", perspective);
      return perspective;
    }

    if (!perspectives.isEmpty()) {
      // The log calls this perspective random, but it is the first element in the order returned
      // by findElements.
      perspective = perspectives.iterator().next();
      log.warn("Unable to find active or selected perspective. Returning random perspective: {}", perspective);
      return perspective;
    }

    log.error("No perspective found.");
    return null;
  }

  @Nullable
  private static MPerspective findSelectedPerspective(@NotNull List<MPerspective> perspectives) {
    // A perspective is treated as selected when its parent container, typically a perspective
    // stack, has it as the selected element. With several windows, the first match in list order
    // wins.
    for (MPerspective perspective : perspectives) {
      MElementContainer<MUIElement> perspectiveParent = perspective.getParent();
      if (perspectiveParent != null) {
        MUIElement selectedPerspective = perspectiveParent.getSelectedElement();
        if (perspective.equals(selectedPerspective)) {
          return perspective;
        }
      }
    }
    return null;
  }

  @Nullable
  private static MPerspective findActivePerspective(@NotNull EModelService modelService) {
    // The guard is repeated here so this helper touches no e4 service even when it is called
    // without the caller's check.
    if (!E4BundleUtil.isE4BundlesPresent()) {
      return null;
    }
    EPartService partService = PlatformUI.getWorkbench().getService(EPartService.class);
    if (partService == null) {
      log.warn("Unable to find active perspective since EPartService is null.");
      return null;
    }

    try {
      MPart activePart = partService.getActivePart();
      if (activePart == null) {
        return null;
      }
      MWindow window = modelService.getTopLevelWindowFor(activePart);
      if (window == null) {
        return null;
      }
      return modelService.getActivePerspective(window);
    } catch (IllegalStateException e) {
      log.error("Unable to find active perspective due to exception. {}", e.toString());
      return null;
    }
  }

  @NotNull
  private static List<MPerspective> findAllPerspectives(@NotNull EModelService modelService) {
    if (E4BundleUtil.isE4BundlesPresent()) {
      MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);
      if (application != null) {
        // Passing a null id matches perspectives of any id. The combined flags widen the search
        // beyond the active perspective alone.
        return modelService.findElements(application, null, MPerspective.class, null, EModelService.IN_ANY_PERSPECTIVE | EModelService.IN_SHARED_AREA | EModelService.IN_ACTIVE_PERSPECTIVE | EModelService.IN_TRIM);
      }
      log.warn("Unable to find all perspectives since MApplication is null.");
    }
    return Collections.emptyList();
  }

}

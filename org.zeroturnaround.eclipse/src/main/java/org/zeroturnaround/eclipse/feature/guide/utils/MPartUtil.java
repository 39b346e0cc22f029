package org.zeroturnaround.eclipse.feature.guide.utils;

import java.util.Collections;
import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.BasicFactoryImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.PlatformUI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Helpers for locating, showing, closing and moving e4 parts; shared parts are reached through
 * their current placeholder.
 */
public class MPartUtil {

  public enum PartLocation {
    /**
     * Places the part above the perspective content.
     */
    ABOVE(EModelService.ABOVE),

    /**
     * Places the part below the perspective content.
     */
    BELOW(EModelService.BELOW),

    /**
     * Places the part to the left of the perspective content.
     */
    LEFT(EModelService.LEFT_OF),

    /**
     * Places the part to the right of the perspective content.
     */
    RIGHT(EModelService.RIGHT_OF);

    /**
     * One of the EModelService relation constants passed to EModelService.insert when placing a
     * new stack.
     */
    private final int relationToPerspective;

    private PartLocation(int relationToPerspective) {
      this.relationToPerspective = relationToPerspective;
    }
  }

  private static final Log log = Log.getInstance(MPartUtil.class);

  /**
   * Find existing or create new MPart with given part id.
   */
  @Nullable
  public static MPart findOrCreatePart(@NotNull EPartService partService, @NotNull String partId) {
    // Reuses a part that already exists, so repeated calls do not create duplicates; it may still
    // be null if createPart returns null.
    MPart part = partService.findPart(partId);
    if (part == null) {
      part = partService.createPart(partId);
    }
    return part;
  }

  /**
   * Find and return all parts having given part id.
   */
  @NotNull
  public static List<MPart> findParts(@NotNull EModelService modelService, @Nullable String partId) {
    // Without an MApplication service nothing can be searched, so an empty list is returned
    // instead of null.
    MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);
    if (application != null) {
      // A null partId matches parts with any id; the flags cover every perspective, the shared
      // area and trim.
      return modelService.findElements(application, partId, MPart.class, null, EModelService.IN_ANY_PERSPECTIVE | EModelService.IN_SHARED_AREA | EModelService.IN_ACTIVE_PERSPECTIVE | EModelService.IN_TRIM);
    }
    return Collections.emptyList();
  }

  /**
   * Find and return parent for given MPart or placeholder.
   */
  @Nullable
  public static MElementContainer getParent(@NotNull MUIElement part) {
    MElementContainer parent = part.getParent();
    if (parent != null) {
      return parent;
    }
    // A part in the shared area can have no direct parent; its container is then the parent of the
    // placeholder currently showing it.
    MPlaceholder partReference = part.getCurSharedRef();
    if (partReference != null) {
      return partReference.getParent();
    }
    return null;
  }

  /**
   * Display given part.
   */
  public static void showPart(@NotNull EPartService partService, @NotNull MPart part, @NotNull EPartService.PartState partState) {
    if (!part.isVisible()) {
      part.setVisible(true);
    }
    partService.showPart(part, partState);
  }

  /**
   * Close given MPart and remove it (or its placeholder) from perspective.
   */
  public static void closePart(@NotNull EModelService modelService, @NotNull MPart part) {
    IEclipseContext partContext = part.getContext();
    IEclipseContext parentContext = modelService.getContainingContext(part);
    // Prefers the part's own context and falls back to the containing context; this throws if both
    // are null.
    IEclipseContext context = (partContext == null) ? parentContext : partContext;
    EPartService partService = context.get(EPartService.class);
    if (partService != null) {
      // besides hiding, the part is also removed from its parent
      partService.hidePart(part);

      // A shared part is removed through its placeholder, leaving the shared part itself in the
      // shared area.
      MUIElement element = part;
      MPlaceholder partReference = part.getCurSharedRef();
      if (partReference != null) {
        element = partReference;
      }
      MElementContainer parent = MPartUtil.getParent(element);
      // When no parent is found, the part is only hidden and stays in the model.
      if (parent != null) {
        element.setToBeRendered(false);
        parent.getChildren().remove(element);
      }
    }
  }

  /**
   * Move given MPart to the edge of perspective.
   * 
   * Part is placed in new MPartStack.
   */
  public static void movePartToEdgeOfPerspective(@NotNull EModelService modelService, @NotNull MPerspective perspective, @NotNull MPart part, @NotNull PartLocation partLocation, float ratio) {
    // Only works when the perspective's first child is a sash container; otherwise the part is
    // left where it is.
    MPartSashContainer perspectiveSashContainer = MPerspectiveUtil.findPerspectiveSashContainer(perspective);
    if (perspectiveSashContainer == null) {
      log.error("Cannot move part to the edge of perspective since MPartSashContainer can't be found for the perspective.");
      return;
    }

    MPlaceholder partReference = part.getCurSharedRef();
    // A shared part is moved by its placeholder so the same part instance is not placed twice.
    MStackElement element = (partReference != null) ? partReference : part;

    // create new part stack and add part/part reference
    MPartStack newStack = BasicFactoryImpl.eINSTANCE.createPartStack();
    // Adding the element to the new stack detaches it from its previous container.
    newStack.getChildren().add(element);
    newStack.setSelectedElement(element);

    // ratio is the share given to the new stack, e.g. 0.3f gives it about 30% of the sash's space.
    modelService.insert(newStack, perspectiveSashContainer, partLocation.relationToPerspective, ratio);

  }

  @Nullable
  public static EPartService findWindowSpecificPartService(@NotNull EModelService modelService, @NotNull MUIElement part) {
    // Uses the part's own top-level window, so the result can differ from the global part service.
    final MWindow window = modelService.getTopLevelWindowFor(part);
    if (window != null) {
      final IEclipseContext context = window.getContext();
      if (context != null) {
        return context.get(EPartService.class);
      }
    }
    return null;
  }

}

/*
 * Each constant names an icon file. getImage registers that file's descriptor under the constant's
 * name on first use and returns the registry's image, so later calls reuse one instance.
 */
package org.zeroturnaround.eclipse.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * Images shipped in the bundle's icons folder, each loaded once into the plug-in's image registry.
 */
public enum RebelImage {
  GUIDE_HEADER("guide-header.png"),
  ILLUSTRATION_DUKE_THUMBUP("illustration-duke-thumbup.png"),
  STEP_LOCKED("step-locked.png"),
  STEP_COMPLETED("step-completed.png"),
  STEP_EXPANDED("step-expanded.png"),
  STEP_COLLAPSED("step-collapsed.png"),
  STEP_ERROR("step-error.png");

  private final String fileName;

  RebelImage(String fileName) {
    this.fileName = fileName;
  }

  public Image getImage() {
    // Needs the plug-in started, as getDefault is null before start.
    ImageRegistry registry = RebelPlugin.getDefault().getImageRegistry();
    // ImageRegistry.put rejects a key that is already registered, hence the check.
    if (registry.getDescriptor(name()) == null) {
      registry.put(name(), ImageDescriptor.createFromFile(RebelImage.class, "/icons/" + fileName));
    }
    return registry.get(name());
  }
}

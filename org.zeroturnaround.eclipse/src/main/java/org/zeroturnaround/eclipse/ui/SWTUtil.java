package org.zeroturnaround.eclipse.ui;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class SWTUtil {

  private SWTUtil() {}

  /**
   * Shows or hides the composite; a hidden composite is also excluded from its grid layout, so it takes no room.
   */
  public static void setCompositeVisiblity(Composite composite, boolean visible) {
    composite.setVisible(visible);
    Object layoutData = composite.getLayoutData();
    // Only GridData has an exclude flag. With any other layout data, a hidden composite still
    // takes its room.
    if (layoutData instanceof GridData) {
      ((GridData) layoutData).exclude = !visible;
    }
  }
}

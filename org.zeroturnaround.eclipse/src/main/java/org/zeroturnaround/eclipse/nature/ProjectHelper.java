package org.zeroturnaround.eclipse.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ProjectHelper {

  private static final String JAVA_NATURE = "org.eclipse.jdt.core.javanature";

  private ProjectHelper() {}

  /**
   * True for an open project whose description has the Java nature.
   */
  public static boolean isJavaProject(IProject project) {
    try {
      // isOpen is checked first because hasNature throws CoreException on a closed project. A
      // closed project therefore counts as non-Java.
      return project.isOpen() && project.hasNature(JAVA_NATURE);
    }
    catch (CoreException e) {
      return false;
    }
  }
}

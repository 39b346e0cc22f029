package org.zeroturnaround.jrebel.client.licensing;

/**
 * Stand-in for the licence service's status, which is not part of this build. Only one status exists: no valid
 * licence.
 */
public enum LicensingStatus {
  /**
   * Tests match dialog text against this constant's name from toString().
   */
  NO_VALID_LICENSE
}

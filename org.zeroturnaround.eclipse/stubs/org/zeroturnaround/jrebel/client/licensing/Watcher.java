package org.zeroturnaround.jrebel.client.licensing;

/**
 * Stand-in for the licence service, which is not part of this build. It always refuses: the status is always
 * {@link LicensingStatus#NO_VALID_LICENSE}.
 */
public class Watcher {

  /**
   * Created eagerly, so getInstance never returns null.
   */
  private static final Watcher INSTANCE = new Watcher();

  private Watcher() {}

  public static Watcher getInstance() {
    return INSTANCE;
  }

  public LicensingStatus getLastLicensingStatus() {
    return LicensingStatus.NO_VALID_LICENSE;
  }
}

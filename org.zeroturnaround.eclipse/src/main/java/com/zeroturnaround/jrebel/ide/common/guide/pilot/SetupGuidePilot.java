package com.zeroturnaround.jrebel.ide.common.guide.pilot;

import com.zeroturnaround.jrebel.ide.common.guide.GuidePreferences;

/**
 * Records in the guide's preferences that this installation runs the setup guide.
 */
public class SetupGuidePilot {

  private static final String PILOT_STATUS_KEY = "setupGuidePilot";

  private static volatile boolean pilotStatusSavedInThisRun;

  private SetupGuidePilot() {}

  public static void savePilotStatusToPrefs() {
    // Any existing value, even "false", counts as already recorded. Only the run that finds no key
    // writes it and sets the flag, so later runs leave the flag false.
    if (GuidePreferences.node().get(PILOT_STATUS_KEY, null) == null) {
      GuidePreferences.put(PILOT_STATUS_KEY, Boolean.TRUE.toString());
      pilotStatusSavedInThisRun = true;
    }
  }

  /**
   * True when this run recorded the pilot status first: the first run after installation.
   */
  public static boolean isPilotStatusSavedInThisRun() {
    return pilotStatusSavedInThisRun;
  }
}

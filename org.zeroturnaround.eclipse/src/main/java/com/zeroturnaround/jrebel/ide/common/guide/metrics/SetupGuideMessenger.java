package com.zeroturnaround.jrebel.ide.common.guide.metrics;

import com.zeroturnaround.jrebel.ide.common.guide.GuidePreferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The guide's overall state and usage events. The statistics server that would receive the events is not part of
 * this build, so each event is reported through the log with the open count and the state.
 */
public class SetupGuideMessenger {

  public enum OverallState {
    NOT_APPLICABLE, DISABLED_BY_FLAG, NO_JAVA_PROJECTS, SHOWN, CLOSED, DISABLED_FROM_UI
  }

  /**
   * The system property that switches the guide off, e.g. {@code -Dsetupguide.disabled=true} in eclipse.ini.
   */
  public static final String DISABLED_PROPERTY = "setupguide.disabled";

  private static final Log log = Log.getInstance(SetupGuideMessenger.class);

  private static final String STATE_KEY = "guideState";
  private static final String DISABLED_FROM_UI_KEY = "guideDisabledFromUi";

  /** The number of guide views open now. */
  private final AtomicInteger openCount = new AtomicInteger();

  public void setGuideState(OverallState state) {
    GuidePreferences.put(STATE_KEY, state.name());
  }

  public OverallState getGuideState() {
    String state = GuidePreferences.node().get(STATE_KEY, null);
    // valueOf throws for a stored name that is no longer a constant, so renaming or removing a
    // constant breaks reading a state saved earlier.
    return state == null ? null : OverallState.valueOf(state);
  }

  public boolean isDisabledInConfiguration() {
    // Only the text "true", in any case, disables the guide. A missing property or any other value
    // leaves it enabled.
    return Boolean.getBoolean(DISABLED_PROPERTY);
  }

  public boolean isDisabledFromUi() {
    return GuidePreferences.node().getBoolean(DISABLED_FROM_UI_KEY, false);
  }

  public void incrementOpenCount() {
    openCount.incrementAndGet();
  }

  public void decrementOpenCount() {
    // The count is not clamped, so a decrement without a matching increment makes it negative.
    openCount.decrementAndGet();
  }

  public void guideOpenedFromMenu() {
    report("guideOpenedFromMenu");
  }

  public void guideScheduledToOpen() {
    report("guideScheduledToOpen");
  }

  public void guideOpened() {
    report("guideOpened");
  }

  public void guideClosed() {
    report("guideClosed");
  }

  public void guideDisabled() {
    report("guideDisabled");
  }

  public void guideDisabledUi() {
    // The flag is stored before the event is logged. Nothing here resets it, so isDisabledFromUi
    // stays true in every later run.
    GuidePreferences.put(DISABLED_FROM_UI_KEY, Boolean.TRUE.toString());
    report("guideDisabledUi");
  }

  private void report(String event) {
    // The state is read from the preferences on every report and is logged as null until some
    // state has been stored.
    log.info("Setup guide event {}: open count {}, state {}", event, openCount.get(), getGuideState());
  }
}

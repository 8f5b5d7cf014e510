package com.alvero.probes.triggers;

/**
 * Fires when heap usage stays at or above the threshold percentage for at least the minimum time.
 */
@UILabel("High Heap Memory Usage")
public final class HeapMemoryUsageListener extends EventListener {
  @UILabel("Heap usage threshold (percents)")
  public int myUsageThresholdPercent = 90;
  @UILabel("Minimum time to activate")
  public Duration myMinimumTimeToActivate = Duration.ZERO;

  private long myLastUptimeMs;
  private long myThresholdReachedUptimeMs;

  /**
   * The first sample after construction or reset only records the uptime and never triggers. A
   * drop below the threshold restarts the timing window.
   */
  public boolean shouldTrigger(long currentUptimeMs, long currentMemoryUsage, long maxMemoryUsage) {
    if (isTriggerCountExceeded())
      return false;

    boolean shouldTrigger = false;

    // An uptime of 0 means there is no previous sample, as in CPUUsageListener.
    if (myLastUptimeMs != 0) {
      if (!isEventFinished(currentMemoryUsage, maxMemoryUsage)) {
        long minimumTimeToActivateMs = myMinimumTimeToActivate.getMilliseconds();
        if (minimumTimeToActivateMs == 0) {
          shouldTrigger = true;
        } else if (myThresholdReachedUptimeMs != 0) {
          // Example: threshold reached at 20000 ms with a minimum of 3000 ms fires from 23000 ms
          // on.
          shouldTrigger = currentUptimeMs - myThresholdReachedUptimeMs >= minimumTimeToActivateMs;
        } else {
          myThresholdReachedUptimeMs = currentUptimeMs;
        }
      } else {
        myThresholdReachedUptimeMs = 0;
      }
    }
    myLastUptimeMs = currentUptimeMs;
    return shouldTrigger;
  }

  /**
   * Divides by maxMemoryUsage, so max must be non-zero.
   */
  public boolean isEventFinished(long currentMemoryUsage, long maxMemoryUsage) {
    // Example: 900 of 1000 is 90, which is not below the default 90, so the event is still going.
    // A max of 0 throws ArithmeticException.
    int usagePercent = (int) (currentMemoryUsage * 100 / maxMemoryUsage);
    return usagePercent < myUsageThresholdPercent;
  }

  @Override
  public void onActionsCompleted() {
    super.onActionsCompleted();
    // After each firing the next sample starts over, so the minimum time must pass again.
    myLastUptimeMs = 0;
    myThresholdReachedUptimeMs = 0;
  }
}

/*
 * Decides when a Java non-heap memory trigger fires. Usage must reach the percentage threshold
 * and, if a minimum duration is set, stay there across samples for that long.
 */
package com.alvero.probes.triggers;

@JavaOnly
@UILabel("High Non-Heap Memory Usage")
public final class NonHeapMemoryUsageListener extends EventListener {
  @UILabel("Non-heap usage threshold (percents)")
  public int myUsageThresholdPercent = 90;
  @UILabel("Minimum time to activate")
  public Duration myMinimumTimeToActivate = Duration.ZERO;

  private long myLastUptimeMs;
  private long myThresholdReachedUptimeMs;

  public boolean shouldTrigger(long currentUptimeMs, long currentMemoryUsage, long maxMemoryUsage) {
    if (isTriggerCountExceeded())
      return false;

    boolean shouldTrigger = false;

    // The first sample after creation or after onActionsCompleted only records its uptime and
    // never fires. Example: with a threshold of 90, 950 of 1000 bytes gives 95, which qualifies.
    if (myLastUptimeMs != 0) {
      int usagePercent = (int) (currentMemoryUsage * 100 / maxMemoryUsage);
      if (usagePercent >= myUsageThresholdPercent) {
        long minimumTimeToActivateMs = myMinimumTimeToActivate.getMilliseconds();
        if (minimumTimeToActivateMs == 0) {
          shouldTrigger = true;
        } else {
          if (myThresholdReachedUptimeMs != 0) {
            if (currentUptimeMs - myThresholdReachedUptimeMs >= minimumTimeToActivateMs) {
              shouldTrigger = true;
            }
          } else {
            // The first sample above the threshold starts the timer; a later sample at least the
            // minimum time afterwards fires.
            myThresholdReachedUptimeMs = currentUptimeMs;
          }
        }
      } else {
        // Dropping below the threshold resets the timer.
        myThresholdReachedUptimeMs = 0;
      }
    }
    myLastUptimeMs = currentUptimeMs; // last sample uptime
    return shouldTrigger;
  }

  public boolean isEventFinished(long currentMemoryUsage, long maxMemoryUsage) {
    int usagePercent = (int) (currentMemoryUsage * 100 / maxMemoryUsage);
    return usagePercent < myUsageThresholdPercent;
  }

  @Override
  public void onActionsCompleted() {
    super.onActionsCompleted();
    // Clearing both times makes the next sample act as a first sample again.
    myLastUptimeMs = 0;
    myThresholdReachedUptimeMs = 0;
  }
}

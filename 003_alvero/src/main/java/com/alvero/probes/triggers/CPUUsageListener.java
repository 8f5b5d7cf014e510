package com.alvero.probes.triggers;

/**
 * Fires when the process CPU usage, over all processors, stays at or above the threshold percentage
 * for at least the minimum time.
 */
@UILabel("High CPU Usage")
public final class CPUUsageListener extends EventListener {
  @UILabel("CPU usage threshold (percents)")
  public int myUsageThresholdPercent = 90;
  @UILabel("Minimum time to activate")
  public Duration myMinimumTimeToActivate = Duration.ZERO;

  private long myLastUptimeMs;
  /**
   * CPU time as an int of milliseconds, the type shouldTrigger receives.
   */
  private int myLastCPUTimeMs;
  private long myThresholdReachedUptimeMs;

  /**
   * The first sample after construction or reset only records the uptime and the CPU time and never
   * triggers. A drop below the threshold restarts the timing window.
   */
  public boolean shouldTrigger(long currentUptimeMs, int cpuTimeMs, int cpuCount) {
    if (isTriggerCountExceeded())
      return false;

    boolean shouldTrigger = false;

    // An uptime of 0 means there is no previous sample, so a real sample taken at uptime 0 is also
    // treated as a first sample.
    if (myLastUptimeMs != 0) {
      // isEventFinished also moves the last sample to this one, before the same assignment after
      // the branch.
      if (!isEventFinished(currentUptimeMs, cpuTimeMs, cpuCount)) {
        long minimumTimeToActivateMs = myMinimumTimeToActivate.getMilliseconds();
        if (minimumTimeToActivateMs == 0) {
          shouldTrigger = true;
        } else if (myThresholdReachedUptimeMs != 0) {
          // Example: threshold reached at uptime 10000 ms with a minimum of 5000 ms fires from
          // uptime 15000 ms on, as long as no sample drops below the threshold.
          shouldTrigger = currentUptimeMs - myThresholdReachedUptimeMs >= minimumTimeToActivateMs;
        } else {
          myThresholdReachedUptimeMs = currentUptimeMs;
        }
      } else {
        myThresholdReachedUptimeMs = 0;
      }
    }
    myLastUptimeMs = currentUptimeMs;
    myLastCPUTimeMs = cpuTimeMs;
    return shouldTrigger;
  }

  /**
   * The usage is the CPU time spent since the last sample per processor and per elapsed time; for
   * example 800 ms on 4 processors over 1000 ms is 20%. The last sample moves to this one.
   */
  public boolean isEventFinished(long currentUptimeMs, int cpuTimeMs, int cpuCount) {
    int usagePercent = (int) ((double) (cpuTimeMs - myLastCPUTimeMs) * 100 / cpuCount / (currentUptimeMs - myLastUptimeMs));
    myLastUptimeMs = currentUptimeMs;
    myLastCPUTimeMs = cpuTimeMs;
    return usagePercent < myUsageThresholdPercent;
  }

  @Override
  public void onActionsCompleted() {
    super.onActionsCompleted();
    // After each firing the next sample is again a first sample, so sustained usage must qualify
    // for the full minimum time once more.
    myLastUptimeMs = 0;
    myThresholdReachedUptimeMs = 0;
  }
}

/*
 * Settings-only CLR trigger for high process memory: a megabyte threshold, default 100, and a
 * minimum activation time.
 */
package com.alvero.probes.triggers;

@CLROnly
@UILabel("High Process Memory Usage")
public final class ProcessMemoryUsageListener extends EventListener {
  @UILabel("Process memory usage threshold (Megabytes)")
  public int myUsageThresholdMB = 100;
  @UILabel("Minimum time to activate")
  public Duration myMinimumTimeToActivate = Duration.ZERO;
}

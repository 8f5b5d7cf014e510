/*
 * Polled timer trigger that reports true once process uptime reaches an armed deadline; when the
 * listener's actions complete, the deadline is re-armed one delay later.
 */
package com.alvero.probes.triggers;

import com.alvero.runtime.Callback;

@UILabel("Timer")
public final class TimerListener extends EventListener {
  @UILabel("Delay")
  public Duration myDelay = new Duration(1, Duration.Unit.HOURS);

  /**
   * uptime (milliseconds), after which listener should trigger
   */
  private long myUptimeToTriggerMs;

  public boolean shouldTrigger(long currentUptimeMs) {
    if (isTriggerCountExceeded()) {
      return false;
    }

    final boolean shouldTrigger;

    // Zero means unarmed. A first poll at uptime 5000 ms with the default one-hour delay sets the
    // deadline to 3605000 and returns false.
    if (myUptimeToTriggerMs != 0) {
      shouldTrigger = currentUptimeMs >= myUptimeToTriggerMs;
    } else {
      myUptimeToTriggerMs = currentUptimeMs + myDelay.getMilliseconds();
      shouldTrigger = false;
    }

    return shouldTrigger;
  }

  @Override
  public void onActionsCompleted() {
    super.onActionsCompleted();
    myUptimeToTriggerMs = Callback.getUptimeMs() + myDelay.getMilliseconds();
  }
}

/*
 * Sleeps startDelayMs on the running thread, then starts a new TelemetryThread. A failure while
 * creating or starting it is written to the agent log instead of propagating.
 */
package com.alvero.runtime;

import com.alvero.util.Util;

final class TelemetryStartTask implements Runnable {
  final int startDelayMs;
  final boolean enableOOMEDumper;

  TelemetryStartTask(int startDelayMs, boolean enableOOMEDumper) {
    this.startDelayMs = startDelayMs;
    this.enableOOMEDumper = enableOOMEDumper;
  }

  public void run() {
    Util.sleep(startDelayMs);
    try {
      new TelemetryThread(enableOOMEDumper).start();
    } catch (Throwable e) {
      Callback.messageToLogFile(Util.getStackTrace(e));
    }

  }
}

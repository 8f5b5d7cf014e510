/*
 * When run, waits startDelayMs, then creates and starts a TelemetryThread carrying the OOME dumper
 * flag, logging any Throwable with its stack trace instead of letting it escape.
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
        Util.sleep(this.startDelayMs);

        // The sleep is outside this try, so only creating or starting the thread is logged.
        try {
            TelemetryThread telemetryThread = new TelemetryThread(this.enableOOMEDumper);
            telemetryThread.start();
        } catch (Throwable e) {
            Callback.messageToLogFile("error: " + Util.stackTraceToString(e));
        }

    }
}

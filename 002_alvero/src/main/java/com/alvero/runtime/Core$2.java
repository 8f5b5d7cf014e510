package com.alvero.runtime;

import com.alvero.util.Util;

final class Core$2 implements Runnable {
    final int val$startDelayMs;
    final boolean val$enableOOMEDumper;

    Core$2(int startDelayMs, boolean enableOOMEDumper) {
        this.val$startDelayMs = startDelayMs;
        this.val$enableOOMEDumper = enableOOMEDumper;
    }

    public void run() {
        // The delay runs on this thread before the telemetry thread exists, so startup is not held
        // up by it.
        Util.sleep((long)this.val$startDelayMs);

        try {
            TelemetryThread telemetryThread = new TelemetryThread(this.val$enableOOMEDumper);
            telemetryThread.start();
        } catch (Throwable e) {
            Callback.messageToLogFile("error: " + Util.stackTraceToString(e));
        }

    }
}

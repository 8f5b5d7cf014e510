/*
 * Expands ${DAEMON_THREAD_COUNT} to the live daemon thread count held in the shared telemetry
 * values.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.TelemetryValues;

@JavaOnly
final class DaemonThreadCountMacro extends Macro {
    static final String NAME = "DAEMON_THREAD_COUNT";

    @Override
    public final void expand(Writer out,
                             Object thiz,
                             Class clazz,
                             String methodName,
                             String methodSignature,
                             String parameterTypes,
                             Object[] params,
                             Object returnValue,
                             Throwable thrownException) {
        // Read at expansion time, so the value is whatever the telemetry field last held; no
        // formatting or option is applied to it.
        out.write(TelemetryValues.ourDaemonThreadCount);
    }

    static final MacroOption[] OPTIONS = new MacroOption[] {new MacroOption("", "The number of live daemon threads")};
}

/*
 * Expands ${CPU_TIME} to the process CPU time read from the telemetry values, rendered by the
 * HH_MM_SS_ms formatter.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.TelemetryValues;

final class CPUTimeMacro extends Macro {
    static final String NAME = "CPU_TIME";
    static final MacroOption[] OPTIONS = new MacroOption[]{new MacroOption("", "Process CPU time")};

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
        // For 3723456 ms the pieces written are 1, ":0", 2, ":0", 3, "." and 456.
        DurationFormatter.HH_MM_SS_ms.format(out, TelemetryValues.ourCPUTimeMs);
    }
}

/*
 * Expands ${GC_TIME} to the total garbage collection time from the telemetry values, formatted
 * with milliseconds by HH_MM_SS_ms.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.TelemetryValues;

@JavaOnly
final class GCTimeMacro extends Macro {
    static final String NAME = "GC_TIME";
    static final MacroOption[] OPTIONS = new MacroOption[]{new MacroOption("", "Time elapsed in garbage collection")};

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
        // A total under an hour omits the hour field: 65004 ms writes 1, ":0", 5, ".", "00", 4.
        DurationFormatter.HH_MM_SS_ms.format(out, TelemetryValues.ourGCTotalCollectionTimeMs);
    }
}

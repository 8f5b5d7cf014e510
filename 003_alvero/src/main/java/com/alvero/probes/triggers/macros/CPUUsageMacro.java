/*
 * Expands ${CPU_USAGE} by handing the telemetry CPU usage percentage straight to the writer, with
 * no scaling or suffix.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.TelemetryValues;

final class CPUUsageMacro extends Macro {
    static final String NAME = "CPU_USAGE";
    /**
     * Only the empty option is listed; with no String constructor declared, parseMacro uses the
     * no-argument one and any option text is ignored.
     */
    static final MacroOption[] OPTIONS = new MacroOption[]{new MacroOption("", "CPU usage in %")};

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
        out.write(TelemetryValues.ourCPUUsagePercent);
    }
}

/*
 * Expands ${LOADED_CLASS_COUNT} to the loaded class count from the shared telemetry values; unlike
 * several sibling macros it carries no JavaOnly or CLROnly mark.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.TelemetryValues;

final class LoadedClassCountMacro extends Macro {
    static final String NAME = "LOADED_CLASS_COUNT";
    static final MacroOption[] OPTIONS = new MacroOption[] {new MacroOption("", "The number of currently loaded classes")};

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
        // Written unformatted; with no String constructor, parseMacro builds this through the
        // no-argument path and discards any option text.
        out.write(TelemetryValues.ourLoadedClassCount);
    }
}

/*
 * Expands ${ALLOCATED_HEAP} to the committed heap size from the shared telemetry values, formatted
 * by a MemoryFormatter built at parse time from the option text.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.TelemetryValues;

@JavaOnly
final class AllocatedHeapMacro extends Macro {
    /**
     * Read reflectively by MacroProcessor.parseMacro; CLRAllocatedHeapMacro uses the same name,
     * and this class comes earlier in ALL_CLASSES.
     */
    static final String NAME = "ALLOCATED_HEAP";
    static final MacroOption[] OPTIONS = new MacroOption[]{
            new MacroOption("", "Allocated heap memory in bytes"),
            new MacroOption("KB", "Allocated heap memory in KB"),
            new MacroOption("MB", "Allocated heap memory in MB"),
            new MacroOption("GB", "Allocated heap memory in GB"),
            new MacroOption("%", "Allocated heap memory in %")
    };

    private final MemoryFormatter myFormatter;

    /**
     * Receives the trimmed text after the macro name, such as "MB" for ${ALLOCATED_HEAP MB}, or ""
     * when none is given.
     */
    public AllocatedHeapMacro(String format) {
        myFormatter = new MemoryFormatter(format);
    }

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
        // Telemetry fields are read on every expansion, so each message shows their current values
        // rather than values from parse time.
        myFormatter.format(out, TelemetryValues.ourHeapMemoryCommitted, TelemetryValues.ourHeapMemoryMax);
    }
}

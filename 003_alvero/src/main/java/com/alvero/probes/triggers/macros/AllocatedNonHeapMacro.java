/*
 * Expands ${ALLOCATED_NON_HEAP} to committed non-heap memory from the shared telemetry values,
 * rendered by a MemoryFormatter fixed when the template is parsed.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.TelemetryValues;

@JavaOnly
final class AllocatedNonHeapMacro extends Macro {
    /**
     * Token name compared by parseMacro after it reads this static field reflectively; it must
     * match the text between "${" and the first space.
     */
    static final String NAME = "ALLOCATED_NON_HEAP";
    static final MacroOption[] OPTIONS = new MacroOption[]{
            new MacroOption("", "Allocated non-heap memory in bytes"),
            new MacroOption("KB", "Allocated non-heap memory in KB"),
            new MacroOption("MB", "Allocated non-heap memory in MB"),
            new MacroOption("GB", "Allocated non-heap memory in GB"),
            new MacroOption("%", "Allocated non-heap memory in %")
    };

    private final MemoryFormatter myFormatter;

    /**
     * Gets the option text after the name, e.g. "GB" for ${ALLOCATED_NON_HEAP GB}, or "" when the
     * token has no space.
     */
    public AllocatedNonHeapMacro(String format) {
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
        // Committed and maximum values are both read at expansion time from the telemetry fields
        // and handed to the formatter.
        myFormatter.format(out, TelemetryValues.ourNonHeapMemoryCommitted, TelemetryValues.ourNonHeapMemoryMax);
    }
}

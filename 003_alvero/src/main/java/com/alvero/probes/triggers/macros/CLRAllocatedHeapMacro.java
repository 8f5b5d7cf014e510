/*
 * Declares the CLR flavour of ALLOCATED_HEAP with KB as its default option; expand writes nothing
 * to the writer.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.CLROnly;

@CLROnly
final class CLRAllocatedHeapMacro extends Macro {
    /**
     * Shares its name with AllocatedHeapMacro, so parseMacro instantiates whichever of the two
     * appears first in ALL_CLASSES; with no String constructor, the no-argument one is used and
     * the option is dropped.
     */
    static final String NAME = "ALLOCATED_HEAP";
    static final MacroOption[] OPTIONS = new MacroOption[]{
            new MacroOption("", "Allocated CLR heap memory in KB"),
            new MacroOption("MB", "Allocated CLR heap memory in MB"),
            new MacroOption("GB", "Allocated CLR heap memory in GB")
    };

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
    }
}

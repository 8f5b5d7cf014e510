/*
 * Declares the CLR USED_HEAP macro with KB as default plus MB and GB options; its expand writes
 * nothing.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.CLROnly;

@CLROnly
final class CLRUsedHeapMacro extends Macro {
    /**
     * parseMacro instantiates the first ALL_CLASSES entry carrying this name, through the implicit
     * no-argument constructor since none takes a String.
     */
    static final String NAME = "USED_HEAP";
    static final MacroOption[] OPTIONS = new MacroOption[]{
            new MacroOption("", "Used CLR heap memory in KB"),
            new MacroOption("MB", "Used CLR heap memory in MB"),
            new MacroOption("GB", "Used CLR heap memory in GB")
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

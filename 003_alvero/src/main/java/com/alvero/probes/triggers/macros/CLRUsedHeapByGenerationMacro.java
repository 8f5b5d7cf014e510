/*
 * Declares the USED_HEAP_BY_GENERATION macro for CLR targets with KB, MB and GB options; expand
 * leaves the writer untouched.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.CLROnly;

@CLROnly
final class CLRUsedHeapByGenerationMacro extends Macro {
    static final String NAME = "USED_HEAP_BY_GENERATION";
    /**
     * Descriptions only: lacking a String constructor, parseMacro falls back to the implicit
     * no-argument constructor, so whichever option the token names is not stored anywhere.
     */
    static final MacroOption[] OPTIONS = new MacroOption[]{
            new MacroOption("", "Used CLR heap memory by generation, in KB"),
            new MacroOption("MB", "Used CLR heap memory by generation, in MB"),
            new MacroOption("GB", "Used CLR heap memory by generation, in GB")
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

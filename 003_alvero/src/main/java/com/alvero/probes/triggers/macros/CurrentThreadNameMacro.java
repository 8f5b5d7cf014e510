/*
 * Expands ${CURRENT_THREAD_NAME} to the name of the thread performing the expansion.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class CurrentThreadNameMacro extends MethodContextMacro {
    static final String NAME = "CURRENT_THREAD_NAME";

    @Override
    public void expandImpl(Writer out,
                           Object thiz,
                           Class clazz,
                           String methodName,
                           String methodSignature,
                           String parameterTypes,
                           Object[] params,
                           Object returnValue,
                           Throwable thrownException) {
        String name;
        // Any Throwable from the lookup, errors included, is swallowed and replaced by
        // "<unknown>", so a failing getName never stops the rest of the message being written.
        try {
            name = Thread.currentThread().getName();
        } catch (Throwable t) {
            name = "<unknown>";
        }
        out.write(name);
    }

    static final MacroOption[] OPTIONS = new MacroOption[] {new MacroOption("", "Current thread name")};
}

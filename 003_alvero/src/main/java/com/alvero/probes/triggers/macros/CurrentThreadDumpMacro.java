/*
 * Expands ${CURRENT_THREAD_DUMP} to the text the runtime callback's getCurrentThreadDump returns
 * at the moment of expansion.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.runtime.Callback;

@JavaOnly
final class CurrentThreadDumpMacro extends MethodContextMacro {
    static final String NAME = "CURRENT_THREAD_DUMP";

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
        // Fetched anew on every expansion and written as returned; no option text is used, since
        // the class has only a no-argument constructor.
        out.write(Callback.getCurrentThreadDump());
    }

    static final MacroOption[] OPTIONS = new MacroOption[] {new MacroOption("", "Dump current thread (name, ID, state, stack trace)")};
}

/*
 * Expands ${CLASS} to the name of the intercepted method's class, as a MethodContextMacro that
 * supplies expandImpl.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class ClassMacro extends MethodContextMacro {
    public static final String NAME = "CLASS";
    static final MacroOption[] OPTIONS = new MacroOption[] {new MacroOption("", "Class name")};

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
        // getName gives the binary name, so a nested class appears as Outer$Inner and an array
        // class in descriptor form.
        out.write(clazz.getName());
    }
}

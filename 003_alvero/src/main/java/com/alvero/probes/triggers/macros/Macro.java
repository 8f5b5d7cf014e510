/*
 * Base type for template placeholders: MacroProcessor stores instances among its parts and calls
 * expand with the intercepted call's context, and each subclass writes its own text.
 */
package com.alvero.probes.triggers.macros;

public abstract class Macro {
    /**
     * expandMacros calls endMessage once after all parts, so implementations only write their own
     * piece.
     */
    public abstract void expand(Writer out,
                                Object thiz,
                                Class clazz,
                                String methodName,
                                String methodSignature,
                                String parameterTypes,
                                Object[] params,
                                Object returnValue,
                                Throwable thrownException);
}

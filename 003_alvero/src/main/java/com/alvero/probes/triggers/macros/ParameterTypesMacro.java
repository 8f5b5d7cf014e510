/*
 * Macro that writes the parameter-types string given for the intercepted method, unchanged.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class ParameterTypesMacro extends MethodContextMacro {

  static final String NAME = "PARAM_TYPES";

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz,
                         String methodName, String methodSignature, String parameterTypes, Object[] params,
                         Object returnValue, Throwable exception) {
    // The base class checks only the signature, so this string reaches the writer without any
    // check.
    writer.write(parameterTypes);
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "List of method parameter types")
  };
}

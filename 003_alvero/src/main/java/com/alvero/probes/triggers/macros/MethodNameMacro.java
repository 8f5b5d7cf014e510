/*
 * Macro that writes the intercepted method's name. Outside a method call, MethodContextMacro
 * writes its placeholder instead.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class MethodNameMacro extends MethodContextMacro {

  static final String NAME = "METHOD";

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz,
                         String methodName, String methodSignature, String parameterTypes, Object[] params,
                         Object returnValue, Throwable exception) {
    writer.write(methodName);
  }

  /**
   * A single option keyed by the empty string, so this macro offers only one form.
   */
  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Method name")
  };
}

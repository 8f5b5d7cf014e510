/*
 * Macro that writes the intercepted method's signature string exactly as passed in, with no
 * reformatting.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class MethodSignatureMacro extends MethodContextMacro {

  static final String NAME = "SIGNATURE";

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                         String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    // Only reached with a non-null signature, since the base class handles the null case.
    writer.write(methodSignature);
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Method signature in JVM format")
  };
}

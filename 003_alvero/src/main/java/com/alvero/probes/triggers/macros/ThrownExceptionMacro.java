/*
 * Macro that writes the exception thrown by the intercepted method. The MESSAGE option writes only
 * MacroProcessor.toStringSafe of the exception. Otherwise Writer.write(Throwable) prints its
 * toString, every frame and the whole cause chain.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class ThrownExceptionMacro extends MethodContextMacro {

  static final String NAME = "EXCEPTION";

  private static final String MESSAGE = "MESSAGE";

  public ThrownExceptionMacro(String option) {
    myMessageOnly = MESSAGE.equals(option);
  }

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz,
                         String methodName, String methodSignature, String parameterTypes, Object[] params,
                         Object returnValue, Throwable exception) {
    if (myMessageOnly) {
      writer.write(MacroProcessor.toStringSafe(exception));
    } else {
      // Here a null exception prints "null" followed by a newline.
      writer.write(exception);
    }
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Thrown exception's message and full stack trace"),
      new MacroOption(MESSAGE, "Thrown exception's message")
  };

  private final boolean myMessageOnly;
}

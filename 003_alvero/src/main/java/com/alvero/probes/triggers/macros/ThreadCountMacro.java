/*
 * Macro that writes the live thread count last stored in TelemetryValues as a plain integer. As a
 * direct Macro subclass it ignores every method-call argument.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.TelemetryValues;

final class ThreadCountMacro extends Macro {

  static final String NAME = "THREAD_COUNT";

  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    writer.write(TelemetryValues.ourLiveThreadCount);
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "The number of live threads")
  };
}

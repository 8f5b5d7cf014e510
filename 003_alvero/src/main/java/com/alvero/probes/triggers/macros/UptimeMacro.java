/*
 * Macro that writes the time since process start, taken from Callback.getUptimeMs. It formats that
 * time with a DurationFormatter picked once in the constructor.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.runtime.Callback;

final class UptimeMacro extends Macro {

  static final String NAME = "UPTIME";

  private final DurationFormatter myFormatter;

  public UptimeMacro(String format) {
    // Only the exact option "ms" selects raw milliseconds; any other value, including null, gives
    // HH_MM_SS.
    if ("ms".equals(format)) {
      myFormatter = DurationFormatter.RAW_MS;
    } else {
      myFormatter = DurationFormatter.HH_MM_SS;
    }
  }

  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    myFormatter.format(writer, Callback.getUptimeMs());
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Time elapsed since process start (hh:mm:ss)"),
      new MacroOption("ms", "Time elapsed since process start (ms)")
  };
}

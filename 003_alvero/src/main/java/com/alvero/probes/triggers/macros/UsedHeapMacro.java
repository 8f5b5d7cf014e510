/*
 * Macro that writes used heap from TelemetryValues in the unit chosen by the option. It uses the
 * three-argument format, so no unit suffix follows.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.TelemetryValues;

@JavaOnly
final class UsedHeapMacro extends Macro {

  static final String NAME = "USED_HEAP";

  public UsedHeapMacro(String format) {
    myFormatter = new MemoryFormatter(format);
  }

  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    // The maximum only matters for "%": 268435456 used of 1073741824 gives 25.00, and a zero or
    // negative maximum gives "undefined".
    myFormatter.format(writer, TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Used heap memory in bytes"),
      new MacroOption("KB", "Used heap memory in KB"),
      new MacroOption("MB", "Used heap memory in MB"),
      new MacroOption("GB", "Used heap memory in GB"),
      new MacroOption("%", "Used heap memory in %")
  };

  private final MemoryFormatter myFormatter;
}

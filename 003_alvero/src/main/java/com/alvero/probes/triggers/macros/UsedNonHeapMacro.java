/*
 * Macro that writes used non-heap memory from TelemetryValues in the unit chosen by the option. It
 * uses the three-argument format, so no unit suffix follows.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.TelemetryValues;

@JavaOnly
final class UsedNonHeapMacro extends Macro {

  static final String NAME = "USED_NON_HEAP";

  public UsedNonHeapMacro(String format) {
    myFormatter = new MemoryFormatter(format);
  }

  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    // The maximum only matters for "%": 50 MB used of 200 MB gives 25.00, and a zero or negative
    // maximum gives "undefined".
    myFormatter.format(writer, TelemetryValues.ourNonHeapMemoryUsed, TelemetryValues.ourNonHeapMemoryMax);
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Used non-heap memory in bytes"),
      new MacroOption("KB", "Used non-heap memory in KB"),
      new MacroOption("MB", "Used non-heap memory in MB"),
      new MacroOption("GB", "Used non-heap memory in GB"),
      new MacroOption("%", "Used non-heap memory in %")
  };

  private final MemoryFormatter myFormatter;
}

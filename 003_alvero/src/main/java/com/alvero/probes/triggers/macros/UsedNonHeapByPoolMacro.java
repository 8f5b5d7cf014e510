/*
 * Macro that lists non-heap use per memory pool from TelemetryValues, one "pool: value unit" entry
 * per line. Each value is formatted by a MemoryFormatter built from the option, with the unit
 * suffix appended.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.TelemetryValues;

import java.util.Map;

@JavaOnly
final class UsedNonHeapByPoolMacro extends Macro {

  static final String NAME = "USED_NON_HEAP_BY_POOL";

  public UsedNonHeapByPoolMacro(String format) {
    myFormatter = new MemoryFormatter(format);
  }

  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    // The flag places newlines only between entries, so there is no trailing newline and an empty
    // map writes nothing.
    boolean first = true;
    for (Map.Entry<String, Long> entry : TelemetryValues.ourNonHeapMemoryPoolName2UsedBytes.entrySet()) {
      String poolName = entry.getKey();
      long memoryUsed = entry.getValue();
      if (!first) {
        writer.write("\n");
      }
      writer.write(poolName);
      writer.write(": ");
      // Example: KB with 2048 bytes writes "pool: 2.0 KB"; the non-heap maximum only matters if
      // the formatter is in percentage mode.
      myFormatter.format(writer, memoryUsed, TelemetryValues.ourNonHeapMemoryMax, true);
      first = false;
    }
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Used non-heap memory by each pool in bytes"),
      new MacroOption("KB", "Used non-heap memory by pool, in KB"),
      new MacroOption("MB", "Used non-heap memory by pool, in MB"),
      new MacroOption("GB", "Used non-heap memory by pool, in GB")
  };

  private final MemoryFormatter myFormatter;
}

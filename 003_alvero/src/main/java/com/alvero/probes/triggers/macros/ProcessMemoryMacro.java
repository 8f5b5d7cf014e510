/*
 * Macro that writes the process memory use last recorded in TelemetryValues. It always uses
 * megabytes with one decimal and no unit suffix.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.TelemetryValues;

final class ProcessMemoryMacro extends Macro {

  static final String NAME = "PROCESS_MEMORY";

  public ProcessMemoryMacro() {
  }

  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    // The maximum of 0 has no effect because an MB formatter never takes the percentage branch.
    myFormatter.format(writer, TelemetryValues.ourProcessMemoryUsed, 0);
  }

  /**
   * Fixed to MB; the constructor takes no option.
   */
  private final MemoryFormatter myFormatter = new MemoryFormatter(MemoryFormatter.MB);

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Used process memory in MB")
  };
}

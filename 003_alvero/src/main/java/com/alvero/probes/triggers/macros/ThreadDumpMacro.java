/*
 * Macro that writes the text returned by Callback.getThreadDump. It extends Macro directly, so it
 * needs no method context and ignores every call argument.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.runtime.Callback;

@JavaOnly
final class ThreadDumpMacro extends Macro {

  static final String NAME = "THREAD_DUMP";

  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    writer.write(Callback.getThreadDump());
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Dump all running threads (name, ID, state, stack trace)")
  };
}

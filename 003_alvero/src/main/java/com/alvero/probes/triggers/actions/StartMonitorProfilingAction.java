/*
 * Marked JavaOnly, each firing asks the runtime callback to begin monitor profiling and ignores
 * the receiver, arguments, return value and exception it is handed.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.runtime.Callback;

/** Start monitor profiling. */

@JavaOnly
public final class StartMonitorProfilingAction extends Action {

  @Override
  public void actionPerformed(
      Object thiz,
      Class clazz,
      String methodName,
      String methodSignature,
      String parameterTypes,
      Object[] params,
      Object returnValue,
      Throwable thrownException) {
    Callback.startMonitorProfiling();
  }
}

/*
 * Marked JavaOnly, each firing asks the runtime callback to end monitor profiling and leaves the
 * receiver, arguments, return value and exception unused.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.runtime.Callback;

/** Stop monitor profiling. */

@JavaOnly
public final class StopMonitorProfilingAction extends Action {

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
    Callback.stopMonitorProfiling();
  }
}

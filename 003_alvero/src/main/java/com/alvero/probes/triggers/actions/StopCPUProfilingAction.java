/*
 * Trigger action that stops CPU profiling through the runtime callback on each firing, always
 * passing true and ignoring the intercepted call's context.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.runtime.Callback;

/** Stop CPU profiling. */

public final class StopCPUProfilingAction extends Action {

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
    Callback.stopCPUProfiling(true);
  }
}

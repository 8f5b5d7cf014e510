/*
 * Trigger action that, whenever it fires, starts CPU profiling in the tracing mode through the
 * runtime callback, and uses none of the intercepted call's details.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.Controller;
import com.alvero.runtime.Callback;

public final class StartCPUTracingAction extends Action {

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
    Callback.startCPUProfilingSafe(Controller.CPU_TRACING, null);
  }
}

/*
 * Action that starts CPU profiling in sampling mode through the runtime's safe entry point,
 * passing null as the second argument; call details are ignored.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.Controller;
import com.alvero.runtime.Callback;

public final class StartCPUSamplingAction extends Action {

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    Callback.startCPUProfilingSafe(Controller.CPU_SAMPLING, null);
  }
}

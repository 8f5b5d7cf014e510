/*
 * Starts CPU profiling in call-counting mode when fired, combining the CPU-times bit with the
 * call-counting bit and passing null as the second argument; it is JavaOnly and registered with
 * JAVA scope.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.ProfilingModesExt;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.runtime.Callback;

@JavaOnly
public final class StartCPUCallCountingAction extends Action {
  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    // profiling mode flags
    Callback.startCPUProfilingSafe(ProfilingModesExt.CPU_TIMES_BIT | ProfilingModesExt.CPU_CALL_COUNTING_BIT, null);
  }
}

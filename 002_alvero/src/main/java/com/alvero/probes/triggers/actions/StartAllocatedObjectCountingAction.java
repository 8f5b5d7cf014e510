/*
 * Starts allocation recording in object-counting mode when fired, passing zero for both numeric
 * arguments. It is JavaOnly and registered with JAVA scope, so a CLR agent omits it.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.ProfilingModesExt;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.runtime.Callback;

@JavaOnly
public final class StartAllocatedObjectCountingAction extends Action {
  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    // recording mode flags
    Callback.startAllocationRecording(0, 0, ProfilingModesExt.ALLOCATION_RECORDING_BIT | ProfilingModesExt.ALLOCATION_OBJECT_COUNTING_BIT);
  }
}

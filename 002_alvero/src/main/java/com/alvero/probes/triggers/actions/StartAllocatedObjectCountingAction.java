package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.runtime.Callback;

/**
 * Registered with JAVA scope, so this annotation is required.
 */
@JavaOnly
public final class StartAllocatedObjectCountingAction extends Action {
  /**
   * No sampling rate or size limit; only the mode flags are passed.
   */
  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    // recording mode flags
    Callback.startAllocationRecording(0, 0, 16386L);
  }
}

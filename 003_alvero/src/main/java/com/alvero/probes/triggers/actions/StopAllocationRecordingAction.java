/*
 * Trigger action whose every firing calls the runtime callback to stop allocation recording; the
 * intercepted method's context passed to actionPerformed is not consulted.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.runtime.Callback;

/** Stop allocation recording. */

public final class StopAllocationRecordingAction extends Action {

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
    Callback.stopAllocationRecording();
  }
}

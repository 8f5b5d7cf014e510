/*
 * Action that switches exception telemetry on through the runtime callback, the counterpart of
 * DisableExceptionTelemetryAction; call details are ignored.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.runtime.Callback;

public final class EnableExceptionTelemetryAction extends Action {

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    Callback.enableExceptionTelemetry();
  }

}

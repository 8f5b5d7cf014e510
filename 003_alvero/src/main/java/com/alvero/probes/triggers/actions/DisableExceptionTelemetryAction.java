/*
 * Action that turns off exception telemetry through the runtime callback, ignoring every detail of
 * the intercepted call.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.runtime.Callback;

public final class DisableExceptionTelemetryAction extends Action {

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    Callback.disableExceptionTelemetry();
  }
}

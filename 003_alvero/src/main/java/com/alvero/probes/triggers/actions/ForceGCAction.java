/*
 * Action that asks the runtime callback to force a garbage collection each time it fires, ignoring
 * the call details.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.runtime.Callback;

public final class ForceGCAction extends Action {

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    Callback.forceGC();
  }
}

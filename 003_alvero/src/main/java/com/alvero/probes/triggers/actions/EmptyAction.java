/*
 * No-op action: actionPerformed ignores every argument, and paramsNeeded returns false as the base
 * does, so firing it has no effect beyond the call itself.
 */
package com.alvero.probes.triggers.actions;

public final class EmptyAction extends Action {

  @Override
  public boolean paramsNeeded() {
    return false;
  }

  @Override
  public void actionPerformed(Object thisObject,
                              Class targetClass,
                              String targetMethodName,
                              String targetMethodSignature,
                              String targetParameterTypes,
                              Object[] targetParams,
                              Object targetReturnValue,
                              Throwable targetException) {
    // do nothing
  }
}

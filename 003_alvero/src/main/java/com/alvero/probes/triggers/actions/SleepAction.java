/*
 * Blocks the thread that fires it for myDuration in milliseconds. An interrupt ends the sleep
 * early; the exception is caught and dropped, so the action returns normally, and Thread.sleep has
 * cleared the interrupt status.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.UILabel;

public final class SleepAction extends Action {

  @UILabel("Time to sleep")
  public Duration myDuration = new Duration(30);

  @Override
  public void actionPerformed(Object thisObject,
                              Class targetClass,
                              String targetMethodName,
                              String targetMethodSignature,
                              String targetParameterTypes,
                              Object[] targetParams,
                              Object targetReturnValue,
                              Throwable targetException) {
    try {
      Thread.sleep(myDuration.getMilliseconds());
    } catch (InterruptedException e) {
    }
  }
}

package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.UILabel;

/**
 * Default duration is built from 30L.
 */
public final class SleepAction extends Action {

  @UILabel("Time to sleep")
  public Duration myDuration = new Duration(30L);

  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    try {
      // An interrupt ends the sleep early and the interrupted status is restored for the caller.
      Thread.sleep(myDuration.getMilliseconds());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }
}

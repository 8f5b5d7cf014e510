/*
 * Action carrying a labelled maximum wait duration; its actionPerformed body does no work with
 * that field or with the call context.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.UILabel;

/** Wait until the profiling event triggered by this action finishes. */

public final class WaitForEventToFinishAction extends Action {

  /**
   * Defaults to Duration(30L); by its label, -1 means no time limit.
   */
  @UILabel("Maximum time to wait for the event to finish (-1 for infinite)")
  public Duration myMaxTimeToWait = new Duration(30L);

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
  }
}

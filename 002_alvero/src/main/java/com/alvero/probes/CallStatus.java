package com.alvero.probes;

import com.alvero.util.Util;

/**
 * Out-parameter of the reflective calls in {@link ReflectionUtil}: records why a call failed
 * instead of throwing. The first failure is kept.
 */
public final class CallStatus {
  private String myError;

  /**
   * Later failures are ignored so the first cause is reported.
   */
  public void fail(String error) {
    if (error == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (myError == null) {
      myError = error;
    }
  }

  public void fail(Throwable t) {
    if (t == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // A throwable is kept as its stack trace text.
    fail(Util.stackTraceToString(t));
  }

  public boolean failed() {
    return myError != null;
  }

  /**
   * "ok" when nothing failed.
   */
  public String toString() {
    return myError != null ? myError : "ok";
  }
}

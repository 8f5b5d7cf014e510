package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.UILabel;
import com.alvero.runtime.Callback;

public final class StartAllocationRecordingAction extends Action {
  /**
   * Record each N-th object allocation.
   * <p/>
   * -1 to disable.
   */
  @UILabel("Record each N-th object allocation (-1 to disable)")
  public int myRecordEach = 10;

  /**
   * Record allocation of each object with at least this size (bytes).
   * <p/>
   * -1 to disable.
   */
  @UILabel("Record allocation of each object with at least this size (bytes, -1 to disable)")
  public int mySizeLimit = 1024 * 1024;

  @JavaOnly
  @UILabel("Estimated (sampled) stacks instead of exact stacks")
  public boolean mySampledAllocationRecording = false;

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    // A non-positive value turns that mode off, so the documented -1 and also 0 disable it.
    // Example: 10 records every tenth allocation.
    Callback.startAllocationRecording(myRecordEach > 0, myRecordEach, mySizeLimit > 0, mySizeLimit, mySampledAllocationRecording);
  }
}

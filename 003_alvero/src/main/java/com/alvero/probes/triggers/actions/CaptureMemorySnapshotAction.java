/*
 * Memory snapshot action that, on each firing, asks the runtime for a snapshot that includes the
 * heap, named by myFileName.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.Controller;
import com.alvero.probes.triggers.UILabel;
import com.alvero.probes.triggers.UILabelSnapshotFileName;
import com.alvero.runtime.Callback;

public final class CaptureMemorySnapshotAction extends Action {

  /**
   * File name. String constant, or template with macros.
   */
  @UILabel("Snapshot file name")
  @UILabelSnapshotFileName
  public String myFileName = "";

  /**
   * Every detail of the call is ignored, and an empty myFileName is forwarded unchanged.
   */
  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    Callback.triggerSnapshot(Controller.SNAPSHOT_WITH_HEAP, myFileName);
  }
}

/*
 * Performance snapshot action that, on each firing, requests a snapshot without heap data, named
 * by myFileName.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.Controller;
import com.alvero.probes.triggers.UILabel;
import com.alvero.probes.triggers.UILabelSnapshotFileName;
import com.alvero.runtime.Callback;

public final class CapturePerformanceSnapshotAction extends Action {
  /**
   * Constant or macro template for the snapshot file name, shown in the editor's snapshot-name
   * field; it is empty by default.
   */
  @UILabel("Snapshot file name")
  @UILabelSnapshotFileName
  public String myFileName = "";

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    // The memory capture passes SNAPSHOT_WITH_HEAP instead. An empty name is forwarded as is.
    Callback.triggerSnapshot(Controller.SNAPSHOT_WITHOUT_HEAP, myFileName);
  }
}

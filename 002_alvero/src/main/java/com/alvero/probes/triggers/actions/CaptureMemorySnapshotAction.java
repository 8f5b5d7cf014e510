/*
 * Requests a snapshot that includes heap data through Callback.triggerSnapshot each time the
 * trigger fires, using the configured file name. It carries no platform annotation, so it is
 * registered in every agent.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.Controller;
import com.alvero.probes.triggers.UILabel;
import com.alvero.probes.triggers.UILabelSnapshotFileName;
import com.alvero.runtime.Callback;

public final class CaptureMemorySnapshotAction extends Action {
  @UILabel("Snapshot file name")
  @UILabelSnapshotFileName
  public String myFileName = "";

  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    // snapshot type flags
    Callback.triggerSnapshot(Controller.SNAPSHOT_WITH_HEAP, myFileName);
  }
}

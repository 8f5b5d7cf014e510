/*
 * Requests an HPROF snapshot through Callback.triggerSnapshot each time the trigger fires, passing
 * the configured file name. It is marked JavaOnly and registered with JAVA scope, so a CLR agent
 * leaves it out of its lists.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.Controller;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.UILabel;
import com.alvero.probes.triggers.UILabelSnapshotFileName;
import com.alvero.runtime.Callback;

@JavaOnly
public final class CaptureHPROFSnapshotAction extends Action {
  @UILabel("Snapshot file name")
  @UILabelSnapshotFileName
  public String myFileName = "";

  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    // snapshot type flags
    Callback.triggerSnapshot(Controller.SNAPSHOT_HPROF, myFileName);
  }
}

package com.alvero.probes.triggers.actions;

import com.alvero.api.Controller;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.UILabel;
import com.alvero.probes.triggers.UILabelSnapshotFileName;
import com.alvero.runtime.Callback;

/**
 * Captures HPROF snapshot
 */
@JavaOnly
public final class CaptureHPROFSnapshotAction extends Action {
  /**
   * JavaOnly, so a CLR agent excludes it from the class lists. An empty file name is passed through
   * unchanged.
   */
  @UILabel("Snapshot file name")
  @UILabelSnapshotFileName
  public String myFileName = "";

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    // The first argument selects the snapshot kind; the memory and performance captures pass
    // SNAPSHOT_WITH_HEAP and SNAPSHOT_WITHOUT_HEAP.
    Callback.triggerSnapshot(Controller.SNAPSHOT_HPROF, myFileName);
  }
}

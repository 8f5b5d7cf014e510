/*
 * Starts allocation recording when fired, passing myRecordEach first and mySizeLimit second
 * (defaults 10 and 4096) to Callback.startAllocationRecording. The class has no platform
 * annotation and is registered for any agent, but its sampled-stacks field alone is marked
 * JavaOnly.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.api.ProfilingModesExt;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.UILabel;
import com.alvero.runtime.Callback;

public final class StartAllocationRecordingAction extends Action {

  @UILabel("Record allocation of all objects with at least this size (bytes)")
  public int mySizeLimit = 4096;

  @UILabel("...and only each N-th object of a smaller size")
  public int myRecordEach = 10;

  @JavaOnly
  @UILabel("Estimated (sampled) stacks instead of exact stacks")
  public boolean mySampledAllocationRecording = false;

  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    // recording mode flags, with the sampled bit added when requested
    Callback.startAllocationRecording(myRecordEach, mySizeLimit, mySampledAllocationRecording ? ProfilingModesExt.ALLOCATION_RECORDING_BIT | ProfilingModesExt.ALLOCATION_SAMPLED_STACKS_BIT : ProfilingModesExt.ALLOCATION_RECORDING_BIT);
  }
}

package com.alvero.probes;

import com.alvero.runtime.Callback;
import org.jetbrains.annotations.NotNull;

public final class JVM {
  /**
   * @return true if the phase is <code>LIVE</code>, false otherwise
   */
  public static boolean isLivePhase() {
    try {
      // Phase value 4 is treated as LIVE; any failure, including a missing native, reports not
      // live.
      return Callback.getPhase() == 4;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Registers the process so that its exit is reported by getExitedProcesses.
   *
   * @param exitStatus - status to be stored for the process
   */
  public static void registerProcessExitListener(@NotNull Process process, int exitStatus) {
    try {
      // Reads the private "handle" field of the Process; on failure the process is simply not
      // registered.
      long pHandle = Callback.getFieldLongValue(process.getClass(), process, "handle");
      Callback.registerProcessExitListener(pHandle, exitStatus);
    } catch (Throwable t) {
      // ignore
    }
  }

  /**
   * Returns the completed processes.
   */
  public static int[] getExitedProcesses() {
    return Callback.getExitedProcesses();
  }


  private JVM() {
  }
}

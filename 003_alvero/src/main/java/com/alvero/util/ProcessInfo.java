package com.alvero.util;

import com.alvero.Natives;

/**
 * Process descriptor; name and path are fetched from native code on first use and cached.
 */
public final class ProcessInfo {

  public final int flags;

  public final int pid;
  public final int parentPid;

  private String name;
  private String path;

  private ProcessInfo(int pid, int parentPid, int flags) {
    this.pid = pid;
    this.parentPid = parentPid;
    this.flags = flags;
  }

  public String getName() {
    // A null result is not cached, so the native lookup repeats on each call.
    if (name == null) {
      name = Natives.getSessionName(pid);
    }
    return name;
  }

  public String getPath() {
    if (path == null) {
      path = Natives.getProcessPathByPID(pid);
    }
    // Unlike getName, a missing path throws IllegalStateException.
    if (path == null) {
      throw new IllegalStateException();
    }
    return path;
  }

  /**
   * Returns null when the native call gives no data.
   */
  public static ProcessInfo[] getMarkedProcesses(int processIndo) {
    int[] os = Natives.fillMarked(processIndo);
    if (os == null) {
      return null;
    }

    // each process is described by three consecutive values: pid, parent pid, flags
    int count = os.length / 3;
    ProcessInfo[] result = new ProcessInfo[count];

    for (int i = 0; i < result.length; i++) {
      int pid = os[0 + i * 3];
      int parentPID = os[1 + i * 3];
      int flags = os[2 + i * 3];
      result[i] = new ProcessInfo(pid, parentPID, flags);
    }

    return result;
  }
}

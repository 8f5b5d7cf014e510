/*
 * Holds one process reported by Natives.fillMarked: pid, parent pid and flags are fixed at
 * construction, while name and path are fetched from native code on first request and cached.
 * Instances are created only by getMarkedProcesses, which splits the flat native array into
 * records.
 */
package com.alvero.util;

import com.alvero.Natives;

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

  /**
   * A null name from native code is not cached, so the lookup repeats on the next call.
   */
  public String getName() {
    if (name == null) {
      name = Natives.getSessionName(pid);
    }
    return name;
  }

  /**
   * A missing path is also retried on each call, and throws IllegalStateException while it stays
   * unavailable.
   */
  public String getPath() {
    if (path == null) {
      path = Natives.getProcessPathByPID(pid);
    }
    if (path == null) {
      throw new IllegalStateException();
    }
    return path;
  }

  public static ProcessInfo[] getMarkedProcesses(int marker) {
    int[] values = Natives.fillMarked(marker);
    if (values == null) {
      return null;
    }

    // each process is described by three consecutive values: pid, parent pid, flags
    int count = values.length / 3;
    ProcessInfo[] result = new ProcessInfo[count];

    for (int i = 0; i < result.length; i++) {
      int pid = values[0 + i * 3];
      int parentPID = values[1 + i * 3];
      int flags = values[2 + i * 3];
      result[i] = new ProcessInfo(pid, parentPID, flags);
    }

    return result;
  }
}

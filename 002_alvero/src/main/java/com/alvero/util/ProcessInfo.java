/*
 * Describes processes that native code reports for a given marker. getMarkedProcesses unpacks a
 * flat int array into pid, parent pid and flags, while the command line and executable path are
 * fetched from native code by pid on first request and then cached.
 */
package com.alvero.util;

import com.alvero.Natives;

public final class ProcessInfo
{
  public final int pid;
  public final int ppid;
  public final int flags;

  /** command line */
  private String commandLine;

  /** path to process exe */
  private String processPath;


  private ProcessInfo(int pid, int ppid, int flags)
  {
    this.pid = pid;
    this.ppid = ppid;
    this.flags = flags;
  }


  public static ProcessInfo[] getMarkedProcesses(int marker)
  {
    final int[] flat = Natives.fillMarked(marker);
    if (flat == null) return null;
    // Values come in triples, e.g. a 7-element array gives 2 processes and the last value is
    // ignored; a null native result is passed on as null.
    final ProcessInfo[] entries = new ProcessInfo[flat.length / 3];
    for (int i = 0; i < entries.length; i++) {
      int pid = flat[i * 3];
      int ppid = flat[i * 3 + 1];
      int flags = flat[i * 3 + 2];
      entries[i] = new ProcessInfo(pid, ppid, flags);
    }
    return entries;
  }


  public String getCommandLine()
  {
    // A null native result is not cached, so the next call asks native code again after the
    // exception.
    if (commandLine == null) {
      commandLine = Natives.getCommandLineByPID(pid);
    }

    if (commandLine == null)
      throw new IllegalStateException("Method must not return null");

    return commandLine;
  }


  public String getPath()
  {
    if (processPath == null) {
      this.processPath = Natives.getProcessPathByPID(pid);
    }

    if (processPath == null)
      throw new IllegalStateException("Method must not return null");

    return processPath;
  }

}

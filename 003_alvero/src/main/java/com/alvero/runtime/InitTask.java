/*
 * Holds five init values captured at construction. On run it passes them to Core.init along with
 * Core.getOptions(), which is read at run time, not when the task is built.
 */
package com.alvero.runtime;

/**
 * Carries the init arguments to Core.init on run; the final argument is always 0.
 */
final class InitTask implements Runnable {
  final String agentHost;
  final String profilerDir;
  final int idePort;
  final boolean onlyLocalConnections;
  final boolean enableOOMEDumper;

  InitTask(String agentHost, String profilerDir, int idePort, boolean onlyLocalConnections, boolean enableOOMEDumper) {
    this.agentHost = agentHost;
    this.profilerDir = profilerDir;
    this.idePort = idePort;
    this.onlyLocalConnections = onlyLocalConnections;
    this.enableOOMEDumper = enableOOMEDumper;
  }

  public void run() {
    Core.init(Core.getOptions(), agentHost, profilerDir, idePort, onlyLocalConnections, enableOOMEDumper, 0);
  }
}

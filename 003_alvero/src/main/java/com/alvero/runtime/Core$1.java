package com.alvero.runtime;

/**
 * Carries the init arguments to Core._init on run; the final argument is always 0.
 */
final class Core$1 implements Runnable {
  final String agentHost;
  final String profilerDir;
  final int idePort;
  final boolean onlyLocalConnections;
  final boolean enableOOMEDumper;

  Core$1(String agentHost, String profilerDir, int idePort, boolean onlyLocalConnections, boolean enableOOMEDumper) {
    this.agentHost = agentHost;
    this.profilerDir = profilerDir;
    this.idePort = idePort;
    this.onlyLocalConnections = onlyLocalConnections;
    this.enableOOMEDumper = enableOOMEDumper;
  }

  public void run() {
    Core._init(Core._access$000(), agentHost, profilerDir, idePort, onlyLocalConnections, enableOOMEDumper, 0);
  }
}

package com.alvero.runtime;

/**
 * Forwards profilerDir and idePort to Core._access$100.
 */
final class Core$3 implements Runnable {
  final String profilerDir;
  final int idePort;

  Core$3(String profilerDir, int idePort) {
    this.profilerDir = profilerDir;
    this.idePort = idePort;
  }

  public void run() {
    Core._access$100(profilerDir, idePort);
  }
}

/*
 * Core.init runs this on a daemon thread only when idePort is positive, so the RMI hand-off never
 * blocks its caller.
 */
package com.alvero.runtime;

/**
 * Forwards profilerDir and idePort to Core.connectToUI.
 */
final class UIConnectTask implements Runnable {
  final String profilerDir;
  final int idePort;

  UIConnectTask(String profilerDir, int idePort) {
    this.profilerDir = profilerDir;
    this.idePort = idePort;
  }

  public void run() {
    Core.connectToUI(profilerDir, idePort);
  }
}

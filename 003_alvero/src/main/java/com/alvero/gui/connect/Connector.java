package com.alvero.gui.connect;

import com.alvero.api.ControllerImpl;
import com.alvero.gui.session.SessionManager;
import com.alvero.net.HostPort;

/**
 * Connects the UI to a profiled application's agent.
 */
public final class Connector {
  private Connector() {
  }

  /**
   * Failures reach the caller as PresentableException from the handshake.
   */
  public static void connect(HostPort hostPort) {
    if (hostPort == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // Creating the controller makes the connection. If the constructor throws, setSession is never
    // reached and the current session stays.
    SessionManager.getInstance().setSession(new ControllerImpl(hostPort.getHost(), hostPort.getPort()));
  }
}

/*
 * Immutable host and port pair; the constructor rejects a null host but accepts any port value
 * without checking its range.
 */
package com.alvero.net;

/**
 * Host and port of a profiled application's agent.
 */
public final class HostPort {
  private final String myHost;
  private final int myPort;

  public HostPort(String host, int port) {
    if (host == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    myHost = host;
    myPort = port;
  }

  public String getHost() {
    return myHost;
  }

  public int getPort() {
    return myPort;
  }
}

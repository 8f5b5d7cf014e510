package com.alvero.integration;

/**
 * The fifth entry of the server menu; profiled like {@link ThirdListedServer}, under its own title and
 * session name.
 */
public final class FifthListedServer extends ThirdListedServer {
  public FifthListedServer() {
    // Reuses the third server's script wrapping; only title and key differ.
    super("Fifth listed server", "FifthListedServer");
  }
}

/*
 * Parses a "host:port" or bare "host" string once, at construction. A parse failure is not thrown:
 * it is kept as a message for getError, with host set to "" and port to 0. Equality and hashing
 * use the raw address text, so "db" and "db:8080" differ even when the second is what the first
 * defaulted to.
 */
package com.alvero.util;

public class HostAndPort {
  public final String host;
  public final int port;
  public final String address;
  private final String error;

  public HostAndPort(String address) {
    this(address, null);
  }

  public HostAndPort(String address, Integer defaultPort) {
    if (address == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    this.address = address;
    ObjectRef host = new ObjectRef();
    MutableInt port = new MutableInt();
    error = parseAddress(address, defaultPort, host, port);
    if (error != null) {
      this.host = "";
      this.port = 0;
    } else {
      this.host = (String) host.getValue();
      this.port = port.getValue();
    }
  }

  public String getError() {
    return error;
  }

  /**
   * Reports the problem as a message and fills host and port through the two holders, returning
   * null on success. A bare host is accepted only when a default port is given.
   */
  private static String parseAddress(String address, Integer defaultPort, ObjectRef host, MutableInt port) {
    if (address == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    if (host == null) { throw new IllegalArgumentException("Parameter 3 must not be null"); }
    host.setValue(null);
    port.setValue(0);
    String format = defaultPort != null ? " (format \"host:port\" or \"host\")" : " (format \"host:port\")";
    if (address.isEmpty()) {
      return "Host name or IP address should be specified" + format;
    }
    // Splits at the first colon, so "a:b:c" yields port text "b:c" and fails as not a number.
    int index = address.indexOf(':');
    if (index == -1) {
      if (defaultPort == null) {
        return "Port must be specified" + format;
      }
      host.setValue(address);
      port.setValue(defaultPort);
      return null;
    }
    String hostText = address.substring(0, index);
    String portText = address.substring(index + 1);
    if (hostText.isEmpty()) {
      return "Host name or IP address should be specified" + format;
    } else if (portText.isEmpty()) {
      return "Port should be specified" + format;
    }
    // e.g. "db:70000" parses but fails the range check, while ":80" fails earlier for its empty
    // host.
    try {
      port.setValue(Integer.parseInt(portText));
    } catch (NumberFormatException e) {
      return "Port should be a number";
    }
    int portNumber = port.getValue();
    if (portNumber <= 0 || portNumber > 65535) {
      return "Port should be in the range 1..65535";
    }
    host.setValue(hostText);
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HostAndPort that = (HostAndPort) o;
    return address.equals(that.address);
  }

  @Override
  public int hashCode() {
    return address.hashCode();
  }
}

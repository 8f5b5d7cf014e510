/*
 * Defines the constants shared by the agent code: the application-property keys under which
 * AgentUnpacker records the unpacked version and directory, and the per-platform binary paths that
 * AgentUnpacker expands into its resource list and AgentDefaults uses to pick the binary for the
 * running JVM.
 */
package com.almworks.jira.alvero;

public class AlveroConst {
  private static final String KEY_PREFIX = "com.almworks.atlas-alvero.";

  public static final String ALVERO_VERSION_KEY = KEY_PREFIX + "alvero.version";
  public static final String ALVERO_ROOT_KEY = KEY_PREFIX + "alvero.root";

  public static final String ALVERO_VERSION = "2015";
  public static final String ALVERO_ROOT = "alvero";

  /**
   * Binary paths relative to the AlveRo root; %s takes a bitness from BIN_BITNESSES.
   */
  public static final String BIN_WINDOWS_FORMAT = "win%s/yjpagent.dll";
  public static final String BIN_LINUX_FORMAT = "linux-x86-%s/libyjpagent.so";
  /**
   * Has no %s, so String.format ignores the bitness and both bitnesses give the same path.
   */
  public static final String BIN_MACOSX_FORMAT = "mac/libyjpagent.jnilib";
  public static final String[] BIN_FORMATS = {BIN_WINDOWS_FORMAT, BIN_LINUX_FORMAT, BIN_MACOSX_FORMAT};

  public static final String BIN_BITNESS_32 = "32";
  public static final String BIN_BITNESS_64 = "64";
  public static final String[] BIN_BITNESSES = {BIN_BITNESS_32, BIN_BITNESS_64};

  private AlveroConst() {
  }
}

package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.launch.AgentLocator;

import java.io.File;

/**
 * Determines whether profiling should be allowed.
 */
public class ProfilingAvailability {
  public static boolean isProfilingAllowed() {
      // Always false on macOS and ppc64le, whatever isAgentSupported reports.
      if (PlatformInfo.isMacOs || PlatformInfo.isPpc64le) return false;
      return isAgentSupported();
  }

  /**
   * True when the agent library of this platform is present in either bitness; false on a platform
   * that has no agent library path.
   */
  private static boolean isAgentSupported() {
    try {
      return new File(AgentLocator.getAgentLibraryPath(false)).isFile() || new File(AgentLocator.getAgentLibraryPath(true)).isFile();
    } catch (RuntimeException e) {
      return false;
    }
  }
}

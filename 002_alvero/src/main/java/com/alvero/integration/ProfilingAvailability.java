package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.agent.NativeLoader;

/**
 * Determines whether profiling should be allowed.
 */
public class ProfilingAvailability {
  public static boolean isProfilingAllowed() {
      // Always false on macOS and ppc64le, whatever the native loader reports.
      if (PlatformInfo.isMacOs || PlatformInfo.isPpc64le) return false;
      return NativeLoader.isAgentSupported();
  }
}

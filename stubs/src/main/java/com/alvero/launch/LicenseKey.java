package com.alvero.launch;

/**
 * Stand-in for a licence key of the profiler's licensing, which is not available. No instance can
 * be made.
 */
public final class LicenseKey {
  private LicenseKey() {
  }
}

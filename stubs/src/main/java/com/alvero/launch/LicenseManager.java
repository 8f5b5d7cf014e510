package com.alvero.launch;

/**
 * Stand-in for the profiler's licensing, which is not available. It never finds a valid key and
 * no key is ever made, so the snapshot API stays behind its licence check. Only the members
 * api/SnapshotImpl calls.
 */
public final class LicenseManager {
  private LicenseManager() {
  }

  public static LicenseKey getActiveLicense() {
    return null;
  }

  public static LicenseKey findLicenseKey(boolean quiet) {
    return null;
  }

  /**
   * Never reached: no key can be found or made, so there is none to keep.
   */
  public static void setActiveLicense(LicenseKey key) {
    throw new IllegalStateException("No valid license key available");
  }
}

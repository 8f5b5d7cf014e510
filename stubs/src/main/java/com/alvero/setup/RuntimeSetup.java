package com.alvero.setup;

/**
 * Stand-in for the runtime setup of the heap-snapshot reader, which is not available. Only the
 * members api/SnapshotImpl calls.
 */
public final class RuntimeSetup {
  private static boolean ourInitialized;

  private RuntimeSetup() {
  }

  public static boolean isInitialized() {
    return ourInitialized;
  }

  public static void initialize() {
    ourInitialized = true;
  }
}

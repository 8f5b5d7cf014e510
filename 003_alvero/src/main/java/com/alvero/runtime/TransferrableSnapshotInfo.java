/*
 * Immutable record of a snapshot file's path, digest, size, last-modified time in milliseconds and
 * flags, all set once in the constructor and read directly through public final fields.
 */
package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;

public final class TransferrableSnapshotInfo {

  /**
   * Shared zero-length array for empty results; it has no elements, so one instance serves every
   * caller.
   */
  public static final TransferrableSnapshotInfo[] EMPTY_ARRAY = new TransferrableSnapshotInfo[0];

  public final String myFilePath;

  public final String myDigest;

  public final long mySize;

  public final long myLastModifiedMs;

  public final long mySnapshotFlags;

  public TransferrableSnapshotInfo(@NotNull String filePath,
                                   @NotNull String digest,
                                   long size,
                                   long lastModifiedMS,
                                   long snapshotFlags) {

    myFilePath = filePath;
    myDigest = digest;
    mySize = size;
    myLastModifiedMs = lastModifiedMS;
    mySnapshotFlags = snapshotFlags;
  }
}

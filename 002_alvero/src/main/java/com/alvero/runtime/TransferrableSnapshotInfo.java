/*
 * Immutable description of one snapshot file: its path, an int digest, its size and its
 * last-modified time in milliseconds. Only the path is rejected when null.
 */
package com.alvero.runtime;

public final class TransferrableSnapshotInfo {
  public static final TransferrableSnapshotInfo[] EMPTY_ARRAY = new TransferrableSnapshotInfo[0];
  public final String myFilePath;
  public final int myDigest;
  public final long mySize;
  public final long myLastModifiedMs;

  public TransferrableSnapshotInfo(String filePath, int digest, long size, long lastModifiedMs) {
    if (filePath == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    this.myFilePath = filePath;
    this.myDigest = digest;
    this.mySize = size;
    this.myLastModifiedMs = lastModifiedMs;
  }
}

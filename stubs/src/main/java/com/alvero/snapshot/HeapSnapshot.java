package com.alvero.snapshot;

import com.alvero.snapshot.heap.HeapInfo;

import java.io.File;

/**
 * Stand-in for the heap-snapshot reader, which is not available: opening a snapshot fails. Only
 * the members api/SnapshotImpl calls (the second constructor parameter is only ever passed null).
 */
public final class HeapSnapshot {
  public HeapSnapshot(File snapshotFile, Object unused, SnapshotSource source) {
    throw new UnsupportedOperationException("The heap-snapshot reader is not available");
  }

  public HeapInfo getHeapInfo() {
    throw new UnsupportedOperationException("The heap-snapshot reader is not available");
  }

  public void dispose() {
  }
}

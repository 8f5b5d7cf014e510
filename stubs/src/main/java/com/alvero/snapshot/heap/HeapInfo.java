package com.alvero.snapshot.heap;

/**
 * Stand-in for the heap data of the heap-snapshot reader, which is not available. Only the member
 * api/SnapshotImpl calls.
 */
public interface HeapInfo {
  long getShallowSize(int objectId);
}

package com.alvero.snapshot;

/**
 * Stand-in for the heap-snapshot reader's object iterator, which is not available. Only the
 * members api/SnapshotImpl calls.
 */
public interface ObjectIterator {
  boolean hasNext();

  int next();
}

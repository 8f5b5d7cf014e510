package com.alvero.snapshot.heap.query;

import com.alvero.snapshot.ObjectIterator;
import com.alvero.snapshot.heap.HeapInfo;

/**
 * Stand-in for the heap query engine of the heap-snapshot reader, which is not available. Only the
 * members api/SnapshotImpl calls.
 */
public final class ObjectCountQuery {
  public ObjectCountQuery(String name, String typeName, boolean includeSubtypes) {
  }

  public void compile() {
    throw new UnsupportedOperationException("The heap query engine is not available");
  }

  public Result evaluate(HeapInfo heapInfo) {
    throw new UnsupportedOperationException("The heap query engine is not available");
  }

  /**
   * The objects a query matched.
   */
  public interface Result {
    int getCount();

    ObjectIterator iterator();
  }
}

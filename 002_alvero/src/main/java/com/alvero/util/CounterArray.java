/*
 * Stores long counters by int index, starting with no storage, then an IntIntMap, then a
 * PagedLongArray. Every method checks largeCounts first, so once the paged array exists the map is
 * never read again. The move happens inside set, which copies each map entry across before writing
 * the new value.
 */
package com.alvero.util;

import collections.primitive.IntIntMap;
import collections.primitive.IntIntVisitor;

/**
 * Counters kept in a small int map, moved to a PagedLongArray once the map
 * grows past THRESHOLD entries or a value does not fit into an int.
 */
public final class CounterArray {
  private static final int THRESHOLD = 1024;
  private final int capacity;
  private IntIntMap smallCounts;
  private PagedLongArray largeCounts;

  /**
   * @param capacity initial capacity of the paged storage
   */
  public CounterArray(final int capacity) {
    if (capacity < 0) Asserts.fail();
    this.capacity = capacity;
  }

  public long get(final int index) {
    if (largeCounts != null) {
      return largeCounts.get(index);
    } else if (smallCounts != null) {
      return smallCounts.get(index);
    } else {
      return 0L;
    }
  }

  public void set(final int index, final long newVal) {
    if (largeCounts != null) {
      largeCounts.set(index, newVal);
      return;
    }
    if (smallCounts == null) {
      // The first write picks the storage: a value above Integer.MAX_VALUE goes straight to the
      // paged array.
      if (newVal > Integer.MAX_VALUE) {
        largeCounts = new PagedLongArray(capacity);
        largeCounts.set(index, newVal);
      } else {
        smallCounts = new IntIntMap(10, 1f);
        smallCounts.put(index, (int) newVal);
      }
    } else if (smallCounts.size() >= THRESHOLD || newVal > Integer.MAX_VALUE) {
      largeCounts = new PagedLongArray(capacity);
      smallCounts.forEachEntry(new IntIntVisitor() {
        @Override
        public boolean visit(int index, int val) {
          largeCounts.set(index, val);
          return true;
        }
      });
      largeCounts.set(index, newVal);
      // The map is released; from here on every call goes to largeCounts.
      smallCounts = null;
    } else {
      smallCounts.put(index, (int) newVal);
    }
  }

  public void clear() {
    if (largeCounts != null) largeCounts.clear();
    if (smallCounts != null) smallCounts.clear();
  }

  /**
   * Paged storage adds in place. Otherwise add is a get plus a set, so a sum above
   * Integer.MAX_VALUE triggers migration; for example 2147483600 + 100 moves all counters to the
   * paged array.
   */
  public void add(final int index, final long val) {
    if (largeCounts != null) {
      largeCounts.add(index, val);
    } else {
      set(index, get(index) + val);
    }
  }
}

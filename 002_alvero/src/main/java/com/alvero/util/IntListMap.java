/*
 * Maps an int key to a list of ints, where each set call appends to that key's list. get reports
 * the list length, so the class counts per key while also remembering the values added.
 */
package com.alvero.util;

import collections.primitive.IntArrayList;
import collections.primitive.IntMap;

/**
 * Accumulates values.
 */
public final class IntListMap {
  /**
   * One list is returned by getOrEmpty for every absent key, so it is never stored in the map.
   */
  private static final IntArrayList EMPTY = new IntArrayList();

  private final IntMap counters = new IntMap();

  public IntListMap() {
  }

  /**
   * Appends rather than replaces: set(3, 7) twice leaves key 3 with [7, 7], and get(3) returns 2.
   */
  public void set(final int index, final int v) {
    IntArrayList list = (IntArrayList) counters.get(index);
    if (list == null) {
      list = new IntArrayList();
      counters.put(index, list);
    }
    list.add(v);
  }

  public IntArrayList getOrEmpty(final int index) {
    final IntArrayList res = (IntArrayList) counters.get(index);
    if (res == null) {
      IntArrayList intArrayList = EMPTY;
      if (intArrayList != null) {
        return intArrayList;
      } else {
        throw new IllegalStateException("Method must not return null");
      }
    }
    if (res != null) {
      return res;
    } else {
      throw new IllegalStateException("Method must not return null");
    }
  }

  /**
   * True for absent keys as well as for empty lists.
   */
  public boolean isZero(final int index) {
    return get(index) == 0;
  }

  public int get(final int index) {
    final IntArrayList res = (IntArrayList) counters.get(index);
    return res == null ? 0 : res.size();
  }

  public int[] keys() {
    return counters.keys();
  }
}

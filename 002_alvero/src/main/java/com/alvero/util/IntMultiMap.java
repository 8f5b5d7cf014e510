/*
 * Maps int keys to growable int lists, creating a key's list on its first add. Values are appended
 * without a duplicate check, so adding 3 twice under one key makes its count 2.
 */
package com.alvero.util;

import primitive.collections.IntArrayBuffer;
import primitive.collections.IntMap;

public final class IntMultiMap {
  private final IntMap myMap = new IntMap();

  public void add(int key, int value) {
    IntArrayBuffer buffer = (IntArrayBuffer) myMap.get(key);
    if (buffer == null) {
      buffer = new IntArrayBuffer();
      myMap.put(key, buffer);
    }
    buffer.add(value);
  }

  public boolean containsValue(int key, int value) {
    IntArrayBuffer buffer = (IntArrayBuffer) myMap.get(key);
    return buffer != null && buffer.contains(value);
  }

  public int[] getValues(int key) {
    IntArrayBuffer buffer = (IntArrayBuffer) myMap.get(key);
    // An absent key yields the shared empty array rather than null.
    return buffer == null ? ArrayUtil.EMPTY_INTS : buffer.toArray();
  }

  public boolean isEmpty(int key) {
    return count(key) == 0;
  }

  public int count(int key) {
    IntArrayBuffer buffer = (IntArrayBuffer) myMap.get(key);
    return buffer == null ? 0 : buffer.size();
  }

  public int[] keys() {
    return myMap.keys();
  }

  /**
   * Returns the stored buffer itself, or null for an absent key, so changes made to it show up in
   * this map.
   */
  public IntArrayBuffer getEntry(int key) {
    return (IntArrayBuffer) myMap.get(key);
  }

  public void clear() {
    myMap.clear();
  }
}

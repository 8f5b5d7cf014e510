/*
 * Set of keys backed by ObjectRowIndexMap, where membership means the key maps to the marker row
 * -1.
 */
package com.alvero.probes;

public final class ObjectSet<Key> {
  private static final int CONTAINS_VALUE = -1;

  private final ObjectRowIndexMap<Key> myMap = new ObjectRowIndexMap<Key>();

  public void add(Key key) {
    myMap.put(key, CONTAINS_VALUE);
  }

  public boolean addFirst(Key key) {
    return myMap.putFirst(key, CONTAINS_VALUE);
  }

  public boolean contains(Key key) {
    return myMap.get(key) == CONTAINS_VALUE;
  }
}

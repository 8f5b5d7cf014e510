/*
 * Set whose members are WeakHashMap keys, so an entry disappears once its object is otherwise
 * unreachable; membership uses equals.
 */
package com.alvero.util;

import java.util.Iterator;
import java.util.WeakHashMap;

public final class WeakSet implements Iterable {
  private final WeakHashMap map = new WeakHashMap();

  public void add(final Object obj) {
    map.put(obj, null);
  }

  public Iterator iterator() {
    return map.keySet().iterator();
  }
}

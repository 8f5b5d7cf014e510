/*
 * Wraps an ObjectMap so that null can be used as a key. The null key's value lives in its own
 * field, and every operation checks that field before delegating to the map or instead of doing
 * so.
 */
package com.alvero.util;

import lib.collections.EntryVisitor;
import lib.collections.ObjectMap;
import lib.collections.ValueVisitor;

import org.jetbrains.annotations.NotNull;

public class NullKeyMap {
  private final ObjectMap map;
  Object nullKeyValue;

  public NullKeyMap(int capacity, float loadFactor) {
    map = new ObjectMap(capacity, loadFactor);
  }

  public Object put(Object key, Object value) {
    if (key == null) {
      Object oldValue = nullKeyValue;
      nullKeyValue = value;
      return oldValue;
    } else {
      return map.put(key, value);
    }
  }

  public Object get(Object key) {
    if (key == null) {
      return nullKeyValue;
    } else {
      return map.get(key);
    }
  }

  public int size() {
    int size = map.size();
    // A null value stored under the null key is not counted, so it cannot be told apart from
    // having no null-key entry.
    if (nullKeyValue != null) size++;
    return size;
  }

  public boolean forEach(@NotNull EntryVisitor visitor) {
    // The null-key entry is visited first. If the visitor returns false, the map is not walked and
    // false is returned.
    if (nullKeyValue != null) {
      boolean go = visitor.visit(null, nullKeyValue);
      if (!go) return false;
    }
    return map.forEachEntry(visitor);
  }

  public boolean forEachValue(@NotNull ValueVisitor visitor) {
    if (nullKeyValue != null) {
      boolean go = visitor.visit(nullKeyValue);
      if (!go) return false;
    }
    return map.forEachValue(visitor);
  }

  public void clear() {
    nullKeyValue = null;
    map.clear();
  }
}

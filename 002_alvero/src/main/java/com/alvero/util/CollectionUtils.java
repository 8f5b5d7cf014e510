/*
 * Get-or-create helpers look up a list or buffer under a key and, when none is stored, create one,
 * store it under that key and return it, so callers can append without checking first. The addAll
 * overloads copy items into a list, reserving capacity first, or into a set.
 */
package com.alvero.util;

import a.a.bc;
import a.a.bl;
import a.a.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

//
// Collections-related functionality
//
public class CollectionUtils {
  public static ArrayList getOrCreateList(bc byId, int id) {
    // A stored value that is not an ArrayList makes this cast throw ClassCastException.
    ArrayList list = (ArrayList)byId.k(id);
    if (list == null) {
      list = new ArrayList();
      byId.a(id, list);
    }
    if (list == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return list;
  }

  public static ArrayList getOrCreateList(bl map, long key) {
    ArrayList list = (ArrayList)map.c(key);
    if (list == null) {
      map.a(key, list = new ArrayList());
    }
    return list;
  }

  public static ArrayList getOrCreateList(HashMap map, Object key) {
    ArrayList list = (ArrayList)map.get(key);
    if (list == null) {
      map.put(key, list = new ArrayList());
    }
    return list;
  }

  /**
   * The initial capacity applies only when a buffer is created; an existing buffer is returned as
   * it is.
   */
  public static e getOrCreateBuffer(HashMap map, Object key, int initialCapacity) {
    e buffer = (e)map.get(key);
    if (buffer == null) {
      map.put(key, buffer = new e(initialCapacity));
    }
    return buffer;
  }

  public static e getOrCreateBuffer(HashMap map, Object key) {
    // Uses an initial capacity of 10.
    return getOrCreateBuffer(map, key, 10);
  }

  public static e getOrCreateBuffer(bc map, int key, int initialCapacity) {
    e buffer = (e)map.k(key);
    if (buffer == null) {
      map.a(key, buffer = new e(initialCapacity));
    }
    return buffer;
  }

  public static e getOrCreateBuffer(bc map, int key) {
    return getOrCreateBuffer(map, key, 10);
  }

  public static void addAll(ArrayList list, ArrayList subList) {
    if (list == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (subList == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int count = subList.size();
    // Growing once to the final size avoids repeated reallocation while appending.
    list.ensureCapacity(list.size() + count);
    for (int i = 0; i < count; i++) {
      // count is read before the loop, so passing the same list twice appends a copy of its
      // original items; [a, b] becomes [a, b, a, b].
      list.add(subList.get(i));
    }
  }

  /**
   * An argument whose static type is ArrayList resolves to the index-based overload above instead
   * of this one.
   */
  public static void addAll(ArrayList list, Collection subList) {
    if (list == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (subList == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int count = subList.size();
    list.ensureCapacity(list.size() + count);
    for (Object o : subList) {
      list.add(o);
    }
  }

  public static void addAll(ArrayList list, Object[] os) {
    if (list == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (os == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    list.ensureCapacity(list.size() + os.length);
    for (Object o : os) {
      list.add(o);
    }
  }

  public static void addAll(Set set, Object[] os) {
    if (set == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (os == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Items already in the set are not added again, following the Set contract.
    for (Object o : os) {
      set.add(o);
    }
  }

}

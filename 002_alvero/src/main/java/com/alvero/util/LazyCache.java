/*
 * Memoizes create per key in a HashMap. get returns the cached value when one is present;
 * otherwise it calls create and stores the result. Keys match by equals and hashCode, and entries
 * are never removed.
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

public abstract class LazyCache {
  private final HashMap cache = new HashMap();

  @NotNull
  protected abstract Object create(Object obj);

  @NotNull
  public final Object get(final Object obj) {
    if (obj == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    final Object result = cache.get(obj);
    if (result != null) {
      return result;
    }
    final Object created = create(obj);
    cache.put(obj, created);
    if (created != null) {
      return created;
    } else {
      throw new IllegalStateException("Method must not return null");
    }
  }
}

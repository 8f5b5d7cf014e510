/*
 * Groups int values under long keys, creating a buffer for a key on its first add; an unseen key
 * yields an empty array or a count of zero.
 */
package com.alvero.util;

import a.a.bl;
import a.a.u;

public final class ValueMultimap {
  private final bl valuesByKey = new bl();

  public void add(long key, int value) {
    u buffer = (u)valuesByKey.c(key);
    if (buffer == null) {
      valuesByKey.a(key, buffer = new u());
    }
		buffer.long_(value);
  }

  public int[] getValues(long key) {
    u buffer = (u)valuesByKey.c(key);
    if (buffer == null) {
      return ArrayUtil.EMPTY_INTS;
    }
    return buffer.goto_();
  }

  public int count(long key) {
    u buffer = (u)valuesByKey.c(key);
    return buffer == null ? 0 : buffer.for_();
  }

}

/*
 * Holds one shared empty String array; the private constructor blocks instantiation.
 */
package com.alvero.util;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil() {
  }
}

/*
 * Static checks that throw unchecked exceptions naming the compared values when they fail: no null
 * array slots, equal primitive or object pairs, and Java assertions enabled in the JVM. Object
 * equality goes through a null-tolerant helper.
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Asserts {

  private Asserts() {}

  public static void arrayFilled(@NotNull Object[] array) {
    // Scans from the last index down, so the message names the highest null slot; an empty array
    // passes, and a null array throws NullPointerException on reading length.
    for (int i = array.length - 1; i >= 0; i--) {
      if (array[i] == null)
        throw new IllegalArgumentException("array contains null at " + i + "; length=" + array.length);
    }
  }

  public static void fail() {
    throw new IllegalStateException("assertion failed");
  }

  public static void assertEqual(int a, int b) {
    if (a != b) throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
  }

  public static void assertEqual(long a, long b) {
    if (a != b) throw new IllegalArgumentException("assertion failed: " + a + " != " + b); 
  }

  public static void assertEqual(double a, double b) {
    // Uses primitive !=, so NaN against NaN fails while 0.0 against -0.0 passes; the float
    // overload behaves the same way.
    if (a != b) throw new IllegalArgumentException("assertion failed: " + a + " != " + b); 
  }

  public static void assertEqual(float a, float b) {
    if (a != b) throw new IllegalArgumentException("assertion failed: " + a + " != " + b); 
  }

  public static void assertEqual(boolean a, boolean b) {
    if (a != b) throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
  }

  private static boolean equalsNullable(@Nullable Object o1, @Nullable Object o2) {
    // Two nulls count as equal and a single null as unequal, so equals is only called on a
    // non-null receiver.
    if (o1 == null || o2 == null) return o1 == o2;
    return o1.equals(o2);
  }

  public static void assertEqual(@Nullable Object a, @Nullable Object b) {
    if ( ! equalsNullable(a, b))
      throw new IllegalArgumentException("assertion failed: " + a + " != " + b); 
  }

  public static void ensureJavaAssertsEnabled() {
    boolean isOK = true;
    try {
      // The condition is always true, so the assert throws when assertions are enabled and isOK is
      // left true; without -ea it is skipped and isOK becomes false.
      if (!"a".equals("b")) {
        assert false;
      }
      isOK = false;
    } catch (Throwable t) {
    }
    if (!isOK) throw new RuntimeException("Must run with assertions enabled (-ea)");
  }

}

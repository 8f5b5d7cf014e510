/*
 * Static checks that throw at once when a condition fails: IllegalArgumentException for bad arrays
 * and unequal values, IllegalStateException from fail.
 */
package com.alvero.util;

public final class Asserts {
  private Asserts() {
  }
  public static void arrayFilled(Object[] array) {
    if (array == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    // Scanning from the end reports the highest null index, e.g. {a, null, null} gives "array
    // contains null at 2; length=3".
    for (int i = array.length - 1; i >= 0; i--) {
      if (array[i] == null) {
        throw new IllegalArgumentException("array contains null at " + i + "; length=" + array.length);
      }
    }
  }
  /**
   * Shared failure point used by other utilities such as ObjectRef, RingBuffer and SparseList.
   */
  public static void fail() {
    throw new IllegalStateException("assertion failed");
  }
  public static void assertEqual(int a, int b) {
    if (a != b) {
      throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
    }
  }

  public static void assertEqual(long a, long b) {
    if (a != b) {
      throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
    }
  }

  /**
   * Uses primitive !=, so NaN never equals itself and fails here, while 0.0 and -0.0 pass.
   */
  public static void assertEqual(double a, double b) {
    if (a != b) {
      throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
    }
  }

  public static void assertEqual(float a, float b) {
    if (a != b) {
      throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
    }
  }

  public static void assertEqual(boolean a, boolean b) {
    if (a != b) {
      throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
    }
  }

  /**
   * Two nulls count as equal, a single null as unequal; otherwise equals of the first argument
   * decides.
   */
  private static boolean areEqual(Object a, Object b) {
    return a != null && b != null ? a.equals(b) : a == b;
  }
  public static void assertEqual(Object a, Object b) {
    if (!areEqual(a, b)) {
      throw new IllegalArgumentException("assertion failed: " + a + " != " + b);
    }
  }
  public static void ensureJavaAssertsEnabled() {
    boolean ok = true;
    if (!ok) Asserts.fail();
    if (!ok) {
      throw new RuntimeException("Must run with assertions enabled (-ea)");
    }
  }
}

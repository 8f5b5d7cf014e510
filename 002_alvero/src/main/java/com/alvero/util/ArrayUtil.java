/*
 * Static helpers for primitive and object arrays: size-checked allocation that hands out shared
 * empty arrays for size zero, binary search over sorted ranges, linear lookups, and prefix and
 * zero checks. There is also a stable merge sort for int arrays driven by a custom comparator. The
 * sort entry points validate the range, clone the array as scratch space, and let the recursive
 * merge write the results back into the caller's array. Long arrays can also be wrapped so that
 * their contents, not their identity, decide equality and hashing.
 */
package com.alvero.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrayUtil {

  /**
   * Size zero returns the shared EMPTY_CHARS instance instead of a fresh array, so empty results
   * are not distinct objects. A negative size goes to Asserts.fail.
   */
  public static char[] newCharArray(int size) {
    if (size < 0) Asserts.fail();
    return size == 0 ? EMPTY_CHARS : new char[size];
  }

  /**
   * Follows the same pattern as newCharArray, sharing EMPTY_INTS for size zero.
   */
  public static int[] newIntArray(int size) {
    if (size < 0) Asserts.fail();
    return size == 0 ? EMPTY_INTS : new int[size];
  }

  public static long[] newLongArray(int size) {
    if (size < 0) Asserts.fail();
    return size == 0 ? EMPTY_LONGS : new long[size];
  }

  /**
   * Searches the sorted range [fromIndex, toIndex) and returns the index of a match, or
   * -(insertionPoint + 1) when the key is absent, so a miss is always negative. Example: in {10,
   * 20, 30} with key 25 the loop ends with low = 2 and returns -3.
   */
  public static int binarySearch(long[] a, int fromIndex, int toIndex, long key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      // The unsigned shift halves the sum without the sign flip that plain division would give if
      // low + high overflowed int.
      int mid = (low + high) >>> 1;
      long midVal = a[mid];

      if (midVal < key) {
        low = mid + 1;
      } else if (midVal <= key) {
        return mid;
      } else {
        high = mid - 1;
      }
    }
    return -(low + 1);
  }

  /**
   * Int counterpart of the long search, with the same return convention.
   */
  public static int binarySearch(int[] a, int fromIndex, int toIndex, int key) {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high) {
      int mid = (low + high) >>> 1;
      int midVal = a[mid];

      if (midVal < key) {
        low = mid + 1;
      } else if (midVal <= key) {
        return mid;
      } else {
        high = mid - 1;
      }
    }
    return -(low + 1);
  }

  /**
   * Compares only the first length bytes. Both arrays must be at least that long or Asserts.fail
   * is called, and a length of zero returns true.
   */
  public static boolean prefixEquals(byte @NotNull [] a, byte @NotNull [] b, int length) {
    if (a.length < length) Asserts.fail();
    if (b.length < length) Asserts.fail();
    for (int i = 0; i < length; i++) {
      if (a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public static Object @NotNull [] nonNullElements(Object @NotNull ... values) {
    ArrayList<Object> list = new ArrayList<Object>();
    for (Object value : values) {
      if (value != null) {
        list.add(value);
      }
    }
    // Copying from values keeps the runtime component type of the argument array, trimmed to the
    // non-null count. The loop below then overwrites every slot with the collected non-null values
    // in their original order.
    Object[] result = Arrays.copyOf(values, list.size());
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }

  public static interface IntComparator {
    int compare(int x, int y);
  }

  public static void sort(int[] a, IntComparator comparator) {
    sort(a, 0, a.length, comparator);
  }

  /**
   * Sorts [fromIndex, toIndex) stably: equal elements keep their order because the merge takes
   * from the left run on ties.
   */
  public static void sort(int[] a, int fromIndex, int toIndex, IntComparator comparator) {
    if (fromIndex < 0) Asserts.fail();
    if (fromIndex > toIndex) Asserts.fail();
    if (toIndex > a.length) Asserts.fail();

    // The clone gives the recursion a second buffer with identical contents, so either array can
    // serve as the source at any depth.
    int[] aux = a.clone();
    mergeSort(aux, a, fromIndex, toIndex, 0, comparator);
  }

  /**
   * Ranges shorter than this are sorted in place by insertion sort.
   */
  private static final int INSERTION_SORT_THRESHOLD = 7;

  // src and dest swap roles on each level; off maps dest indices to src indices
  @SuppressWarnings({"AssignmentToMethodParameter"})
  private static void mergeSort(int[] src, int[] dest, int low, int high, int off, IntComparator comparator) {
    int length = high - low;

    // Insertion sort works on dest directly. A comparator result above zero means the earlier
    // element belongs later, so it is swapped backwards.
    if (length < INSERTION_SORT_THRESHOLD) {
      for (int i = low; i < high; i++) {
        for (int j = i; j > low && comparator.compare(dest[j - 1], dest[j]) > 0; j--) {
          swap(dest, j, j - 1);
        }
      }
      return;
    }

    int destLow = low;
    int destHigh = high;
    low += off;
    high += off;
    int mid = (low + high) >>> 1;
    // Sorting each half with the arrays swapped leaves the sorted halves in src, ready to be
    // merged into dest.
    mergeSort(dest, src, low, mid, -off, comparator);
    mergeSort(dest, src, mid, high, -off, comparator);

    // If the last element of the left half is not greater than the first of the right, the halves
    // already form one ordered run, and a single copy replaces the merge.
    if (comparator.compare(src[mid - 1], src[mid]) <= 0) {
      System.arraycopy(src, low, dest, destLow, length);
      return;
    }

    for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
      // Takes from the left run while it has elements and its head is not greater than the right
      // head, or once the right run is exhausted. The <= keeps ties stable.
      if (q >= high || p < mid && comparator.compare(src[p], src[q]) <= 0) {
        dest[i] = src[p++];
      } else {
        dest[i] = src[q++];
      }
    }
  }

  private static void swap(int[] x, int a, int b) {
    int t = x[a];
    x[a] = x[b];
    x[b] = t;
  }

  public static final int @NotNull [] EMPTY_INTS = {};
  public static final Object @NotNull [] EMPTY_OBJECTS = {};
  public static final String @NotNull [] EMPTY_STRINGS = {};
  @SuppressWarnings({"MismatchedReadAndWriteOfArray"})
  public static final char @NotNull [] EMPTY_CHARS = {};
  public static final long @NotNull [] EMPTY_LONGS = {};

  public static int indexOf(int @NotNull [] array, int value) {
    for (int j = 0; j < array.length; j++) if (array[j] == value) return j;
    return -1;
  }

  public static int indexOfSafe(int @Nullable [] array, int value) {
    if (array == null) return -1;
    return indexOf(array, value);
  }

  public static int indexOf(byte @NotNull [] array, byte value) {
    for (int j = 0; j < array.length; j++) if (array[j] == value) return j;
    return -1;
  }

  /**
   * Matches with Util.equalsNullSafe, so a null value is found at the first null element.
   */
  public static <T> int indexOf(@NotNull T[] array, T value) {
    for (int j = 0; j < array.length; j++) if (Util.equalsNullSafe(array[j], value)) return j;
    return -1;
  }

  public static <T> boolean contains(@NotNull T[] array, T value) {
    return indexOf(array, value) != -1;
  }

  /**
   * Returns an object whose equals and hashCode follow the array contents, for use as a map key.
   * The array is held by reference, not copied.
   */
  @NotNull
  public static Object wrapLongArray(long[] values) {
    return new LongArrayWrapper(values);
  }

  /**
   * Scans [fromIndex, toIndex); an empty range returns false.
   */
  public static boolean hasNonZero(byte @NotNull [] a, int fromIndex, int toIndex) {
    for (int i = fromIndex; i < toIndex; i++) {
      if (a[i] != 0) {
        return true;
      }
    }
    return false;
  }

  private static final class LongArrayWrapper {
    private final long[] values;
    private int hash;

    public LongArrayWrapper(long[] values) {
      this.values = values;
    }

    public boolean equals(Object o) {
      return o instanceof LongArrayWrapper && Arrays.equals(values, ((LongArrayWrapper) o).values);
    }

    public int hashCode() {
      int hash = this.hash;
      // Zero marks an uncomputed hash, and a computed zero is replaced by 1 so that later calls
      // reuse the cache. Because the hash is cached, the wrapped array must not change after the
      // first call, or hash and equals would disagree.
      if (hash == 0) {
        for (long value : values) {
          // Each long is folded to an int by XORing its high and low halves, the same folding
          // Long.hashCode uses.
          hash = hash * 31 + (int) (value ^ (value >>> 32));
        }
        if (hash == 0) hash = 1;
        this.hash = hash;
      }
      return hash;
    }
  }
}

/*
 * Runs a fixed CPU-bound workload and adds its call count and CPU time into a Counter.
 * performOperation reads the current thread's CPU clock around doSorts. doSorts sorts 1500 ints,
 * holding i % 100, with a quadratic exchange sort.
 */
package com.alvero.runtime;

public final class Calibration {
  static final class Counter {
    int myCount;
    long myTimeNs;
  }

  /**
   * The input is the same on every call, fifteen runs of 0..99, so repeated measurements do
   * identical work.
   */
  static void doSorts(final Counter counter) {
    if (counter == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final int[] a = new int[1500];
    for (int i = 0; i < a.length; i++) {
      a[i] = i % 100;
    }
    sort(a, counter);
  }

  static void sort(final int[] a, final Counter counter) {
    if (a == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (counter == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    // myCount grows by one per sort call plus one per swap.
    counter.myCount++;
    for (int i = 0; i < a.length; i++) {
      for (int j = i + 1; j < a.length; j++) {
        if (a[i] > a[j]) {
          swap(a, i, j, counter);
        }
      }
    }
  }

  static void swap(final int[] a, final int n1, final int n2, final Counter counter) {
    if (counter == null)
      throw new IllegalArgumentException("Parameter 4 must not be null");

    counter.myCount++;
    final int temp = a[n1];
    a[n1] = a[n2];
    a[n2] = temp;
  }

  public static void performOperation(final Counter counter) {
    if (counter == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final long t0 = Callback.getCurrentThreadCPUTimeNs();
    doSorts(counter);
    final long t1 = Callback.getCurrentThreadCPUTimeNs();

    // Adds rather than assigns, so repeated calls accumulate in the same Counter.
    counter.myTimeNs += t1 - t0;
  }
}

/*
 * Shared static timer: report prints the seconds since the last start, e.g. "load: 1.234 s", or
 * "Time 1.234 s" for an empty message.
 */
package com.alvero.util;

public final class Stopwatch {
  private static long startNanos;
  public static void start() {
    startNanos = System.nanoTime();
  }
  public static void report() {
    report("");
  }

  public static void report(String message) {
    long finishNanos = System.nanoTime();
    System.out.printf("%s%s%5.3f s\n",
        message,
        message.isEmpty() ? "Time " : ": ",
        (finishNanos - startNanos) / 1e9);
  }
}

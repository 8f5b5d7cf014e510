/*
 * Measures elapsed time with System.nanoTime and prints it, active only when the yjp.timer system
 * property is true or forceEnabled is set. Each report prints the time since the last start and
 * adds it to a running total. report does not reset the start, so start must be called between
 * reports to keep intervals from overlapping.
 */
package com.alvero.util;


public final class Timer {
  private long startTime;
  private long totalTime;
  private String label;
  private static final boolean ENABLED = Boolean.getBoolean("yjp.timer");
  public boolean forceEnabled;

  public Timer() {
    this("");
    label = "Timer " + hashCode();
  }

  public Timer(final String label) {
    this.label = label;
    // The constructor starts timing before forceEnabled can be set, so a force-enabled timer needs
    // an explicit start.
    start();
  }

  public void start() {
    if (!isEnabled()) return;
    startTime = System.nanoTime();
  }

  private boolean isEnabled() {
    return ENABLED || forceEnabled;
  }

  public void report() {
    report("");
  }

  public void report(final String tag) {
    if (!isEnabled()) return;
    final long t = System.nanoTime() - startTime;
    totalTime += t;
    System.out.printf("%s: %s %5.3f", label, tag, t / 1000000000d);
    if (t != totalTime) System.out.printf(" cumulate=%5.3f", totalTime / 1000000000d);
    System.out.printf("\n");
  }
}

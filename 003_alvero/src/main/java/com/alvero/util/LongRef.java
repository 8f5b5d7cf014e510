/*
 * Mutable long holder; callers share one object to update and read a single value.
 */
package com.alvero.util;

public class LongRef {
  private long myValue;

  public LongRef(long value) {
    myValue = value;
  }

  public LongRef() {
    myValue = 0L;
  }

  public void set(long value) {
    myValue = value;
  }

  public void inc(long count) {
    myValue += count;
  }

  /**
   * Post-increment: from 5, this returns 5 and leaves 6 stored.
   */
  public long inc() {
    return myValue++;
  }

  public long get() {
    return myValue;
  }

  public String toString() {
    return Long.toString(myValue);
  }
}

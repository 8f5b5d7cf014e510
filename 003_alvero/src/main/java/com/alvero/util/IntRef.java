/*
 * Mutable int holder; callers share one object to update and read a single value.
 */
package com.alvero.util;

public class IntRef {
  private int myValue;

  public IntRef(int value) {
    myValue = value;
  }

  public IntRef() {
    myValue = 0;
  }

  public void set(int value) {
    myValue = value;
  }

  public void inc(int count) {
    myValue += count;
  }

  /**
   * Adds one and returns nothing, unlike LongRef.inc(), which returns the old value.
   */
  public void inc() {
    myValue++;
  }

  public int get() {
    return myValue;
  }

  public String toString() {
    return Integer.toString(myValue);
  }
}

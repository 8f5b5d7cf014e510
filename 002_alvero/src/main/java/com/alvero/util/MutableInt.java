/*
 * Mutable int holder used as a counter or out-parameter; it has no synchronization, so threads
 * sharing one must lock around it.
 */
package com.alvero.util;

public class MutableInt {
  private int value;

  public MutableInt(int value) {
    this.value = value;
  }

  public MutableInt() {
    value = 0;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public void add(int delta) {
    value += delta;
  }
  public void increment() {
    value++;
  }

  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return Integer.toString(value);
  }
}

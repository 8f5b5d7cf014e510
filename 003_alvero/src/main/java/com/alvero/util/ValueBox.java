/*
 * Mutable holder for a single value, possibly null, with no synchronization of its own.
 */
package com.alvero.util;

import org.jetbrains.annotations.NotNull;

public class ValueBox<T> {

  private T value;

  public ValueBox() {
    value = null;
  }

  public ValueBox(T value) {
    this.value = value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  /**
   * Passes a null value to Asserts.fail instead of returning it silently.
   */
  @NotNull
  public T getNonNullValue() {
    if (value == null) {
      Asserts.fail();
    }
    return value;
  }
}

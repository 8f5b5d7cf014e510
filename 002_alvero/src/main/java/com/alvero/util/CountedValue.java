/*
 * Pairs an arbitrary value with an int count through two getters.
 */
package com.alvero.util;

public interface CountedValue {
  Object getValue();

  int getCount();
}

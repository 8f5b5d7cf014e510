/*
 * Mutable boolean holder, initially false, that code can share and update by reference.
 */
package com.alvero.util;

public class BoolRef {

  public void set(boolean value) { myValue = value; }

  public boolean get() { return myValue; }

  @Override
  public String toString() { return Boolean.toString(myValue); }

  private boolean myValue = false;

}

package com.alvero.util;

//
// Simple boolean flag used to store mutable state
//
public class BooleanHolder {
  /**
   * Starts as false until set.
   */
  private boolean flag = false;

  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  public boolean getFlag() {
    return flag;
  }

  @Override
  public String toString() {
    return Boolean.toString(flag);
  }
}

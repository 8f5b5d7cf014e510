/*
 * Bitness of a target: 32, 64 or unknown. Each constant prints as its label, so _64 prints
 * "_64_BIT".
 */
package com.alvero.launch;

public enum Bitness {
  _32("_32_BIT"),
  _64("_64_BIT"),
  UNKNOWN("_BITNESS_UNKNOWN");
  
  public static Bitness[] copyValues() {
    return values().clone();
  }
  
  /**
   * Returned by toString in place of the constant name.
   */
  private final String label;
  
  Bitness(String label) {
    if (label == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
    this.label = label;
  }
  
  @Override
  public String toString() {
    return this.label;
  }
}

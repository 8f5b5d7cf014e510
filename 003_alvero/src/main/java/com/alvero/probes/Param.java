package com.alvero.probes;

/**
 * Method parameter
 */
public @interface Param {
  /**
   * Index of the parameter in the method's parameter list.
   */
  int value();
}

package com.alvero.probes;

/**
 * Method parameter
 */
public @interface Param {
  /**
   * Zero-based or one-based index of the parameter per probe convention.
   */
  int value();
}

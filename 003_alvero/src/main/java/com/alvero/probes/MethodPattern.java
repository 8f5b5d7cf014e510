package com.alvero.probes;

/**
 * Provides patterns of class names to which the method applies.
 */
public @interface MethodPattern {
  /**
   * Class name patterns; several may be listed.
   */
  String[] value();
}

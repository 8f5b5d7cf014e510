package com.alvero.probes;

/**
 * Overrides the parameter type specified in the probe
 */
public @interface InstanceOf {
  /**
   * Fully qualified type name that replaces the declared parameter type.
   */
  String value();
}

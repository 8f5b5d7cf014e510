package com.alvero.probes;

/**
 * Classes marked with this annotation are retransformed if they implement/subclass the given classes.
 */
public @interface RetransformIfInstanceOf {
  /**
   * Fully qualified names of the classes or interfaces to check against.
   */
  String[] value();
}

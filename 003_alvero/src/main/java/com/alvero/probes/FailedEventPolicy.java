package com.alvero.probes;

/**
 * What a resource registry does with an event whose call ended with an exception.
 */
public enum FailedEventPolicy {
  /**
   * The row is deleted, so the failed event is not recorded.
   */
  DISCARD,
  /**
   * The row is kept and closed with the exception.
   */
  RECORD
}

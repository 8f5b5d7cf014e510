package com.alvero.api;

/**
 * The activity mode of a registered probe, as the agent reports and sets it by its int code.
 */
public enum ProbeActivityMode {
  OFF(0),
  ON(1),
  AUTO(2);

  /**
   * The codes of all modes, in the order the agent lists the probes of each.
   */
  public static final int[] ALL = {OFF.myValue, ON.myValue, AUTO.myValue};

  /**
   * The int code sent to and read from the agent; OFF is 0, ON is 1 and AUTO is 2.
   */
  public final int myValue;

  ProbeActivityMode(final int value) {
    myValue = value;
  }
}

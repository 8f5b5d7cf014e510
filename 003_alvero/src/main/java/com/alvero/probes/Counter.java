/*
 * Base for named counters: subclasses supply a type tag and a map snapshot of their values,
 * optionally resetting min and max.
 */
package com.alvero.probes;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

public abstract class Counter {
  protected final String myName;

  public Counter(@NotNull String name) {
    myName = name;
  }

  public abstract String getType();

  public abstract HashMap<String, Long> getValuesAndResetMinMax(boolean resetMinMax);

  @NotNull
  public final String getName() {
    return myName;
  }
}

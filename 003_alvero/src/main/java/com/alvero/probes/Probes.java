/*
 * Registers and unregisters probes at runtime and sets their activity modes. Each operation first
 * checks that dynamic probes are supported, and any error string returned is thrown as a
 * RuntimeException.
 */
package com.alvero.probes;

import com.alvero.runtime.Agent;
import com.alvero.runtime.Callback;

public final class Probes {
  public static void registerProbes(Class... probes) {
    Callback.checkDynamicProbesSupported();

    // Class probes are turned into bytecode and registered from it, while the String overload
    // registers by name.
    final byte[][] bytecode = Agent.getBytecode(probes);
    final String error = Callback.registerProbesByBytecode(bytecode, false, false);
    if (error != null) {
      throw new RuntimeException(error);
    }
  }

  public static void registerProbes(String... probes) {
    Callback.checkDynamicProbesSupported();

    final String error = Callback.registerProbesByName(probes);
    if (error != null) {
      throw new RuntimeException(error);
    }
  }

  public static void unregisterProbes(String... probeClasses) {
    Callback.checkDynamicProbesSupported();

    Callback.unregisterProbes(probeClasses);
  }

  public static void unregisterProbes(Class... probeClasses) {
    String[] names = new String[probeClasses.length];
    for (int i = 0; i < probeClasses.length; ++i) {
      names[i] = probeClasses[i].getName();
    }
    // The Class overload converts the classes to names and delegates, so the support check runs
    // there.
    unregisterProbes(names);
  }

  public static void setProbeActivityModes(String[] probeNames, int[] modes) {
    Callback.checkDynamicProbesSupported();

    // Arrays are matched by position: modes[i] applies to probeNames[i].
    final String error = Callback.setProbeActivityModes(probeNames, modes);
    if (error != null) {
      throw new RuntimeException(error);
    }
  }

}

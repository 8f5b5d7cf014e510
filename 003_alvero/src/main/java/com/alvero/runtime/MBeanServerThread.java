package com.alvero.runtime;

import com.alvero.util.ValueBox;

/**
 * Stores Core.getPlatformMBeanServer's result in the ValueBox; on any Throwable the ValueBox is not set.
 */
final class MBeanServerThread extends Thread {
  final ValueBox result;

  MBeanServerThread(String name, ValueBox result) {
    super(name);
    this.result = result;
  }

  public void run() {
    try {
      // If the call throws, setValue is skipped and the ValueBox keeps whatever it held before.
      result.setValue(Core.getPlatformMBeanServer());
    } catch (Throwable ignored) {
    }

  }
}

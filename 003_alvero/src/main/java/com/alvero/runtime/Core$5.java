package com.alvero.runtime;

import com.alvero.util.ValueBox;

/**
 * Stores Core._access$300's result in the ValueBox; on any Throwable the ValueBox is not set.
 */
final class Core$5 extends Thread {
  final ValueBox result;

  Core$5(String name, ValueBox result) {
    super(name);
    this.result = result;
  }

  public void run() {
    try {
      result.setValue(Core._access$300());
    } catch (Throwable ignored) {
    }

  }
}

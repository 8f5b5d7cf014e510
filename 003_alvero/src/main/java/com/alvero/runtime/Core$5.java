package com.alvero.runtime;

import com.alvero.util.Ref;

/**
 * Stores Core._access$300's result in the Ref; on any Throwable the Ref is not set.
 */
final class Core$5 extends Thread {
  final Ref result;

  Core$5(String name, Ref result) {
    super(name);
    this.result = result;
  }

  public void run() {
    try {
      result.set(Core._access$300());
    } catch (Throwable ignored) {
    }

  }
}

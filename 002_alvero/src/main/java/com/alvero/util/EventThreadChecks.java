/*
 * Throws through Asserts.fail when called off the AWT event dispatch thread, unless the static
 * skipChecks flag is set.
 */
package com.alvero.util;

import java.awt.EventQueue;

public final class EventThreadChecks {
  private EventThreadChecks() {
  }
  public static boolean skipChecks;
  public static void assertEventThread() {
    if (!skipChecks) {
      if (!EventQueue.isDispatchThread()) {
        Asserts.fail();
      }
    }
  }
}

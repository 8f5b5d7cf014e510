/*
 * Checks ensureJavaAssertsEnabled under both assertion settings by loading a fresh copy of Asserts
 * for each setting.
 */
package com.alvero.util;

import org.junit.Test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.Assert.*;

public class AssertsTest {
  @Test
  public void detectsDisabledAssertions() throws Exception {
    for (boolean enabled : new boolean[]{true, false}) {
      // With a null parent, this loader loads Asserts itself from its code location, so the
      // assertion status set next applies to that copy.
      URLClassLoader loader = new URLClassLoader(new URL[]{Asserts.class.getProtectionDomain().getCodeSource().getLocation()}, null);
      loader.setDefaultAssertionStatus(enabled);
      Method check = loader.loadClass(Asserts.class.getName()).getMethod("ensureJavaAssertsEnabled");
      try {
        // Reflection wraps whatever the method throws in InvocationTargetException, and the cause
        // holds its message.
        check.invoke(null);
        assertTrue(enabled);
      } catch (InvocationTargetException e) {
        assertFalse(enabled);
        assertEquals("Must run with assertions enabled (-ea)", e.getCause().getMessage());
      }
      loader.close();
    }
  }
}

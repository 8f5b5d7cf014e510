/*
 * Checks the two ways MemorySnapshot construction fails. A path that is not a file is rejected
 * with IllegalArgumentException. An existing empty file fails during class initialisation, with no
 * licence key available.
 */
package com.alvero.api;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

public class MemorySnapshotTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void snapshotStaysBehindLicenceCheck() throws Exception {
    File missing = new File(tmp.getRoot(), "missing.snapshot");
    try {
      new MemorySnapshot(missing);
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("not a file: " + missing, e.getMessage());
    }
    try {
      new MemorySnapshot(tmp.newFile("app.snapshot"));
      fail();
    } catch (ExceptionInInitializerError e) {
      // ExceptionInInitializerError wraps the failure raised during static initialisation; its
      // cause carries the licensing message.
      assertEquals("No valid license key available", e.getCause().getMessage());
    }
  }
}

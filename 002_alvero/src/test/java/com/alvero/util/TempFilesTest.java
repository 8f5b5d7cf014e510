package com.alvero.util;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TempFilesTest {
  /** A name that is already taken is not handed out again: the call fails instead. */
  @Test
  public void createsOnlyNewFiles() throws Exception {
    String prefix = "alvero-temp-files-test-" + System.nanoTime() + "-";
    File taken = new File(TempFiles.getTempDir(), prefix + 1);
    assertTrue(taken.createNewFile());
    try {
      // Returns null instead of reusing a name whose file already exists.
      assertNull(TempFiles.createTempFile(prefix, 1));
      File created = TempFiles.createTempFile(prefix, 2);
      assertTrue(created.isFile());
      assertTrue(created.delete());
    } finally {
      // Runs even on failure, so no stray file is left in the temp directory.
      taken.delete();
    }
  }
}

/*
 * Checks that both FileUtil.deleteTreeSafe and FileUtils.deleteRecursively remove a tree holding a
 * symbolic link to a directory outside it, without deleting the file in the link's target.
 */
package com.alvero.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class FileUtilTest {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void treeDeletionRemovesLinksNotTheirTargets() throws Exception {
    File outside = myTemp.newFolder();
    File kept = new File(outside, "kept.txt");
    assertTrue(kept.createNewFile());
    for (int i = 0; i < 2; i++) {
      File tree = myTemp.newFolder();
      assertTrue(new File(tree, "a.txt").createNewFile());
      // The link points at the outside folder, so following it during deletion would remove
      // kept.txt.
      Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());
      if (i == 0) FileUtil.deleteTreeSafe(tree); else FileUtils.deleteRecursively(tree);
      assertFalse(tree.exists());
      assertTrue(kept.exists());
    }
  }
}

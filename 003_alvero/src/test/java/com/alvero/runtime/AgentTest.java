/*
 * Tests how Agent.suggestSnapshotFile picks a new snapshot name in a directory. It uses the bare
 * session name first, then a number one above the highest already taken. For a directory that does
 * not exist, it throws a PresentableException.
 */
package com.alvero.runtime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class AgentTest {
  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();

  @Test
  public void suggestSnapshotFileNumbersAfterTheHighestTaken() throws Exception {
    final File dir = myFolder.getRoot();
    assertEquals("app.snapshot", Agent.suggestSnapshotFile("{sessionname}", dir, "app", 1, ".snapshot").getName());
    new File(dir, "app.snapshot").createNewFile();
    // Once app.snapshot exists, numbering starts at 1.
    assertEquals("app-1.snapshot", Agent.suggestSnapshotFile("{sessionname}", dir, "app", 1, ".snapshot").getName());
    // gaps are not reused, unparsable numbers are ignored, the session name loses file-name characters
    new File(dir, "app-5.snapshot").createNewFile();
    new File(dir, "app-x.snapshot").createNewFile();
    // The highest number taken is 5, so the next is 6. Numbers 1 to 4 stay unused, and app-x is
    // skipped because x is not a number.
    assertEquals("app-6.snapshot", Agent.suggestSnapshotFile("{sessionname}", dir, "app", 1, ".snapshot").getName());
    // "a:b" becomes "a-b" and {pid} becomes 7, giving "a-b-7" before the number rule applies.
    assertEquals("a-b-7.hprof", Agent.suggestSnapshotFile("{sessionname}-{pid}", dir, "a:b", 7, ".hprof").getName());
  }

  @Test
  public void suggestSnapshotFileRefusesAMissingDirectory() {
    try {
      Agent.suggestSnapshotFile("{sessionname}", new File(myFolder.getRoot(), "none"), "app", 1, ".snapshot");
      fail();
    } catch (PresentableException e) {
      assertEquals(true, e.getMessage().startsWith("Bad directory: "));
    }
  }
}

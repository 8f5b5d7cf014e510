/*
 * Tests that AgentUnpacker copies the agent binaries into a directory under JIRA home once and
 * stores that directory and the version in application properties. It also tests that a new
 * numbered directory is chosen when the stored version differs or the stored directory is gone.
 * The home and properties helpers are fakes used by all the agent tests: a JiraHome on a given
 * folder, and ApplicationProperties backed by a plain map.
 */
package com.almworks.jira.alvero.agent;

import com.almworks.jira.alvero.AlveroConst;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AgentUnpackerTest {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void unpacksOnceAndAgainIntoNewDirectory() throws Exception {
    File home = myTemp.getRoot();
    Map<String, String> stored = new HashMap<>();
    String root = new File("alvero", "2015").getPath();
    assertEquals(root, new AgentUnpacker(home(home), properties(stored)).getBinariesPath());
    assertEquals(root, stored.get(AlveroConst.ALVERO_ROOT_KEY));
    assertEquals("2015", stored.get(AlveroConst.ALVERO_VERSION_KEY));
    // The unpacked root holds six regular files.
    assertEquals(6, Files.walk(new File(home, root).toPath()).filter(Files::isRegularFile).count());

    // a second start reuses the stored directory
    assertEquals(root, new AgentUnpacker(home(home), properties(stored)).getBinariesPath());
    // Reuse means that no -1 sibling is created.
    assertFalse(new File(home, root + "-1").exists());

    // another stored version, or a stored directory gone from disk, unpacks into a new directory
    stored.put(AlveroConst.ALVERO_VERSION_KEY, "2014");
    // alvero/2015 already exists, so the next free name takes the suffix -1.
    assertEquals(root + "-1", new AgentUnpacker(home(home), properties(stored)).getBinariesPath());
    stored.put(AlveroConst.ALVERO_ROOT_KEY, "alvero/gone");
    // The stored root is missing and both 2015 and 2015-1 exist, so -2 is chosen and then stored.
    assertEquals(root + "-2", new AgentUnpacker(home(home), properties(stored)).getBinariesPath());
    assertEquals(root + "-2", stored.get(AlveroConst.ALVERO_ROOT_KEY));
  }

  static JiraHome home(final File dir) {
    return new JiraHome() {
      public File getHome() {
        return dir;
      }

      public String getHomePath() {
        return dir.getPath();
      }
    };
  }

  /**
   * Writes go straight to the map, so a test can read and edit what the unpacker stored between
   * constructions.
   */
  static ApplicationProperties properties(final Map<String, String> stored) {
    return new ApplicationProperties() {
      public String getString(String key) {
        return stored.get(key);
      }

      public void setString(String key, String value) {
        stored.put(key, value);
      }
    };
  }
}

/*
 * Checks how AgentDefaults picks the agent binary from the os.name and sun.arch.data.model system
 * properties, and which defaults it derives from a JIRA home: a binary path under the unpacked
 * directory, options with a snapshot directory inside home, and the current PID. A temporary
 * folder serves as home, and the home and properties fakes come from AgentUnpackerTest.
 */
package com.almworks.jira.alvero.agent;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.almworks.jira.alvero.agent.AgentUnpackerTest.home;
import static com.almworks.jira.alvero.agent.AgentUnpackerTest.properties;
import static org.junit.Assert.assertEquals;

public class AgentDefaultsTest {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void binaryPathFollowsOsName() {
    // The real values are saved so that the finally block can restore them, because
    // defaultsPointIntoJiraHome also calls getBinaryPathForRunningJVM and would see a fake OS
    // otherwise.
    String osName = System.getProperty("os.name");
    String dataModel = System.getProperty("sun.arch.data.model");
    try {
      System.setProperty("sun.arch.data.model", "32");
      assertEquals("win32/yjpagent.dll", binaryFor("Windows 10"));
      System.setProperty("sun.arch.data.model", "64");
      assertEquals("linux-x86-64/libyjpagent.so", binaryFor("Linux"));
      assertEquals("mac/libyjpagent.jnilib", binaryFor("Mac OS X"));
      // An OS with no known binary yields an empty path, not an exception.
      assertEquals("", binaryFor("SunOS"));
    } finally {
      System.setProperty("os.name", osName);
      System.setProperty("sun.arch.data.model", dataModel);
    }
  }

  @Test
  public void defaultsPointIntoJiraHome() throws Exception {
    File home = myTemp.getRoot();
    AgentDefaults defaults = new AgentDefaults(home(home), new AgentUnpacker(home(home), properties(new HashMap<>())));
    String binary = AgentDefaults.getBinaryPathForRunningJVM();
    // The unpacker writes into alvero/2015 relative to home, so the default binary is that
    // directory plus the OS-specific part computed above.
    assertEquals(new File("alvero/2015", binary).getPath(), defaults.getDefaultBinaryPath());
    assertEquals("onlylocal,disableall,dir=" + new File(home, "alvero/snapshots").getAbsolutePath(),
      defaults.getDefaultOptions());
    assertEquals(String.valueOf(ProcessHandle.current().pid()), defaults.getCurrentPid());

    // when unpacking fails (here: "alvero" is a file), the binary is looked for under plain "alvero"
    File other = myTemp.newFolder();
    new File(other, "alvero").createNewFile();
    defaults = new AgentDefaults(home(other), new AgentUnpacker(home(other), properties(new HashMap<>())));
    // The fallback is relative as well: plain alvero plus the same OS-specific part.
    assertEquals(new File("alvero", binary).getPath(), defaults.getDefaultBinaryPath());
  }

  private static String binaryFor(String osName) {
    System.setProperty("os.name", osName);
    return AgentDefaults.getBinaryPathForRunningJVM();
  }
}

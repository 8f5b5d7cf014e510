package com.almworks.jira.alvero.agent;

import com.almworks.jira.alvero.AlveroException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.almworks.jira.alvero.agent.AgentUnpackerTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class AgentLoaderTest {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void refusesBadPidAndBinary() throws Exception {
    File home = myTemp.newFolder("jira");
    new File(home, "agent.so").createNewFile();
    new File(home, "bin").mkdir();
    new File(myTemp.newFolder("jira2"), "agent.so").createNewFile();
    AgentLoader loader = new AgentLoader(home(home));
    assertFalse(loader.isAgentLoaded());
    assertRefused(loader, "", "agent.so", "Illegal value for pid:  (empty)");
    assertRefused(loader, "12a", "agent.so", "Illegal value for pid: 12a (Cannot parse)");
    assertRefused(loader, "1", "", "Illegal value for binary:  (empty)");
    assertRefused(loader, "1", "../jira2/agent.so", "Illegal value for binary: ../jira2/agent.so (Not under JIRA Home)");
    assertRefused(loader, "1", "none.so", "Illegal value for binary: none.so (Does not exist)");
    assertRefused(loader, "1", "bin", "Illegal value for binary: bin (Not a file)");
  }

  private static void assertRefused(AgentLoader loader, String pid, String binary, String message) {
    try {
      loader.loadAgent(pid, "", binary, "");
      fail(message);
    } catch (AlveroException e) {
      assertEquals(message, e.getCause().getMessage());
    }
  }
}

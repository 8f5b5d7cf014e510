/*
 * Runs the Attach launcher in child JVMs: with no arguments or a non-numeric PID it prints usage
 * or an error and exits with 1, and with a running application's PID it loads the agent on the
 * given port. AgentLocator's path lookup is checked in this JVM.
 */
package com.alvero;

import com.alvero.api.Controller;
import com.alvero.launch.AgentLocator;
import org.junit.Test;

import static org.junit.Assert.*;

public class AttachTest {
  @Test
  public void rejectsBadArguments() throws Exception {
    Process attach = ProfiledApp.java(Attach.class.getName());
    assertTrue(ProfiledApp.output(attach).contains("Use: PID path_to_agent [startup_options]"));
    assertEquals(1, attach.exitValue());

    attach = ProfiledApp.java(Attach.class.getName(), "12x", ProfiledApp.AGENT);
    assertTrue(ProfiledApp.output(attach).contains("PID is not a number: 12x"));
    assertEquals(1, attach.exitValue());
  }

  @Test
  public void attachesAgentToRunningJvm() throws Exception {
    Process app = ProfiledApp.start();
    try {
      // The port is picked before attaching, so the test knows where to connect to the agent
      // afterwards.
      int port = ProfiledApp.freePort();
      Process attach = ProfiledApp.java("-Dyjp.agent.path=" + ProfiledApp.AGENT, Attach.class.getName(),
        String.valueOf(app.pid()), ProfiledApp.AGENT, "port=" + port);
      String output = ProfiledApp.output(attach);
      assertEquals(output, 0, attach.exitValue());
      assertTrue(output, output.contains("OK ("));
      // An agent started with only port=N must report CPU tracing as off in its status bits.
      assertEquals(0, ProfiledApp.connect(port).getStatus() & Controller.CPU_TRACING);
    } finally {
      // Stopped in finally, so a failed assertion does not leave the profiled application running.
      ProfiledApp.stop(app);
    }
  }

  @Test
  public void locatesInstallDirAndAgentPath() {
    // classes loaded from a directory (target/classes here): the install directory is its parent
    assertEquals(AgentLocator.getLocation().getParentFile(), AgentLocator.getInstallDir());
    System.setProperty("yjp.agent.path", ProfiledApp.AGENT);
    try {
      // a path without spaces is used as it is, not copied
      assertEquals(ProfiledApp.AGENT, AgentLocator.getCopiedAgentPath(true));
    } finally {
      System.clearProperty("yjp.agent.path");
    }
  }
}

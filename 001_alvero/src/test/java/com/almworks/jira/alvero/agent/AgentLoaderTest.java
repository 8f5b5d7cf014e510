/*
 * Tests AgentLoader against a real attach and against bad input. The first test starts a second
 * JVM that runs this class's main. It attaches the agent, unpacked into a temporary JIRA home, on
 * a free loopback port, then reads AlveroState through a Controller while it switches the CPU
 * profiling modes. The second test checks the cause's message for each rejected pid or binary. The
 * home and properties fakes are shared with AgentUnpackerTest.
 */
package com.almworks.jira.alvero.agent;

import com.almworks.jira.alvero.AlveroException;
import com.almworks.jira.alvero.AlveroState;
import com.alvero.api.Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.almworks.jira.alvero.agent.AgentUnpackerTest.home;
import static com.almworks.jira.alvero.agent.AgentUnpackerTest.properties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AgentLoaderTest {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  /**
   * The agent unpacked from the plugin jar is attached to another JVM with the defaults; the state
   * read from it follows the CPU profiling modes.
   */
  @Test
  public void attachesAgentAndReadsItsState() throws Exception {
    File home = myTemp.getRoot();
    AgentDefaults defaults = new AgentDefaults(home(home), new AgentUnpacker(home(home), properties(new HashMap<>())));
    int port;
    // Port 0 lets the OS choose a free port; the socket is closed again before the agent binds the
    // port, so the port is only likely to stay free.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    // The child JVM reuses this test's classpath so that it can run AgentLoaderTest.main.
    Process jvm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"), AgentLoaderTest.class.getName()).start();
    try {
      // Reading the child's "ready" line makes sure that its JVM is up before the attach.
      assertEquals("ready", new BufferedReader(new InputStreamReader(jvm.getInputStream())).readLine());
      AgentLoader loader = new AgentLoader(home(home));
      // The port option is put before the defaults so that the test knows where the agent listens.
      loader.loadAgent(String.valueOf(jvm.pid()), "port=" + port + "," + defaults.getDefaultOptions(),
        defaults.getDefaultBinaryPath(), defaults.getDefaultJDKHome());
      assertTrue(loader.isAgentLoaded());
      // Once the loader reports the agent as loaded, a second load into the same pid is refused.
      assertRefused(loader, String.valueOf(jvm.pid()), defaults.getDefaultBinaryPath(), "agent already loaded");

      Controller controller = new Controller("localhost", port);
      AlveroState state = AlveroState.create(controller);
      assertTrue(state.isAgentLoaded());
      assertEquals(port, state.getPort());
      assertFalse(state.isProfilingCpu());
      controller.startMonitorProfiling();
      // Monitor profiling alone does not count as CPU profiling; sampling and tracing do, and
      // stopCPUProfiling clears it again.
      assertFalse(AlveroState.create(controller).isProfilingCpu());
      controller.startCPUSampling(null);
      assertTrue(AlveroState.create(controller).isProfilingCpu());
      controller.stopCPUProfiling();
      assertFalse(AlveroState.create(controller).isProfilingCpu());
      controller.startCPUTracing(null);
      assertTrue(AlveroState.create(controller).isProfilingCpu());
    } finally {
      // destroyForcibly ends the child, which is blocked on stdin; waitFor makes the test finish
      // only after the child has exited.
      jvm.destroyForcibly().waitFor();
    }
  }

  /**
   * The JVM the agent is attached to: it says it is up, then waits.
   */
  public static void main(String[] args) throws IOException {
    System.out.println("ready");
    // Blocks on stdin, which the parent never writes, so this JVM stays alive until the parent
    // kills it.
    System.in.read();
  }

  @Test
  public void refusesBadPidAndBinary() throws Exception {
    File home = myTemp.newFolder("jira");
    new File(home, "agent.so").createNewFile();
    new File(home, "bin").mkdir();
    new File(myTemp.newFolder("jira2"), "agent.so").createNewFile();
    AgentLoader loader = new AgentLoader(home(home));
    assertFalse(loader.isAgentLoaded());
    // Each case checks the message of the exception's cause, which gives the parameter, the value
    // and the reason.
    assertRefused(loader, "", "agent.so", "Illegal value for pid:  (empty)");
    assertRefused(loader, "12a", "agent.so", "Illegal value for pid: 12a (Cannot parse)");
    assertRefused(loader, "1", "", "Illegal value for binary:  (empty)");
    // A path that leaves home through .. is refused even though the file exists.
    assertRefused(loader, "1", "../jira2/agent.so", "Illegal value for binary: ../jira2/agent.so (Not under JIRA Home)");
    assertRefused(loader, "1", "none.so", "Illegal value for binary: none.so (Does not exist)");
    // bin is a directory under home, so it exists but is not a file.
    assertRefused(loader, "1", "bin", "Illegal value for binary: bin (Not a file)");
  }

  private static void assertRefused(AgentLoader loader, String pid, String binary, String message) {
    try {
      // Options and JDK home are empty, so each refusal comes from the pid or the binary alone.
      loader.loadAgent(pid, "", binary, "");
      fail(message);
    } catch (AlveroException e) {
      assertEquals(message, e.getCause().getMessage());
    }
  }
}

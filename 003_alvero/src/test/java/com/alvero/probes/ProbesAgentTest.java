/*
 * Exercises probes inside JVMs running the agent. InAgent runs as the main class of a child JVM
 * and prints results that the first test searches for in the output. It prints a row lookup after
 * an open that failed under DISCARD, and whether a telemetry thread is still alive with a probe
 * whose counter is an instance field. probeModesAndTables loads SampleProbe's bytecode into a
 * running agent and switches its mode. It also checks that an unknown probe name is rejected, and
 * that sending a message creates the Messages event table.
 */
package com.alvero.probes;

import com.alvero.ProfiledApp;
import com.alvero.api.ControllerImpl;
import com.alvero.api.ProbeActivityMode;
import com.alvero.runtime.Callback;
import com.alvero.runtime.PresentableException;
import com.alvero.runtime.TelemetryThread;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.*;

public class ProbesAgentTest {
  /**
   * A user probe; the stand-in instruments nothing, so it needs no callbacks.
   */
  public static final class SampleProbe {
  }

  /**
   * A probe whose counter is an instance field, which telemetry cannot read.
   */
  public static final class InstanceCounterProbe {
    /**
     * An instance field rather than static; registering this probe checks that the telemetry
     * thread keeps running anyway.
     */
    Counter myCounter;
  }

  /**
   * Runs in a JVM with the agent: a failed open under DISCARD, then a telemetry thread over the
   * probe above.
   */
  public static final class InAgent {
    public static void main(String[] args) throws Exception {
      MasterResourceRegistry<Object> files = new MasterResourceRegistry<Object>(SampleProbe.class, "Files", null, null);
      Object file = new Object();
      // The handle from openOnEnter goes to openOnExit together with an exception and DISCARD. The
      // test then expects get(file) to print 0.
      files.openOnExit(files.openOnEnter(), "f", file, new IOException(), FailedEventPolicy.DISCARD);
      System.out.println("row " + files.get(file));
      Callback.registerProbesByName(new String[]{InstanceCounterProbe.class.getName()});
      TelemetryThread telemetry = new TelemetryThread(false);
      telemetry.start();
      // Waits at most 2 s; the test expects the thread still alive afterwards, so it must not have
      // ended on the instance counter.
      telemetry.join(2000);
      System.out.println("telemetry running " + telemetry.isAlive());
    }
  }

  @Test(timeout = 60000)
  public void discardedOpenAndInstanceCounterInTheAgent() throws Exception {
    // output reads until the child JVM exits, so InAgent must return; the 60 s timeout bounds the
    // wait.
    Process app = ProfiledApp.java("-agentpath:" + ProfiledApp.AGENT + "=port=" + ProfiledApp.freePort(), InAgent.class.getName());
    String output = ProfiledApp.output(app);
    // The trailing newline makes the match exact, so a line such as "row 01" would not pass.
    assertTrue(output, output.contains("row 0\n"));
    assertTrue(output, output.contains("telemetry running true"));
  }

  @Test(timeout = 60000)
  public void probeModesAndTables() throws Exception {
    int port = ProfiledApp.freePort();
    Process app = ProfiledApp.startWithAgent(port, "");
    try {
      ControllerImpl controller = new ControllerImpl("localhost", port);
      String probe = SampleProbe.class.getName();
      // The resource name is relative to the class's package, and the nested class's file name
      // uses the $ separator.
      InputStream in = SampleProbe.class.getResourceAsStream("ProbesAgentTest$SampleProbe.class");
      // Loading by bytecode registers the probe, and the agent reports it ON right away.
      controller.registerAndLoadProbesByBytecode(new byte[][]{in.readAllBytes()});
      in.close();
      assertEquals(ProbeActivityMode.ON, controller.getProbes().get(probe));

      HashMap<String, ProbeActivityMode> modes = new HashMap<String, ProbeActivityMode>();
      modes.put(probe, ProbeActivityMode.OFF);
      controller.setProbes(modes);
      assertEquals(ProbeActivityMode.OFF, controller.getProbes().get(probe));
      // The map still holds the valid entry; the whole call fails, with a message naming the
      // unknown probe.
      modes.put("com.example.NoSuchProbe", ProbeActivityMode.ON);
      try {
        controller.setProbes(modes);
        fail();
      } catch (PresentableException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("com.example.NoSuchProbe"));
      }

      // the messages probe's table gets its first row
      assertFalse(Arrays.asList(controller.getTopEventTableNames()).contains("com.alvero.probes.builtin.Messages"));
      controller.message("Note", "build 42", "deployed");
      assertTrue(Arrays.asList(controller.getTopEventTableNames()).contains("com.alvero.probes.builtin.Messages"));
    } finally {
      ProfiledApp.stop(app);
    }
  }
}

/*
 * Runs triggers inside an agent JVM. First a startup trigger file is passed through the triggers
 * option, then a set of listeners is installed with Controller.setTriggers. The test reads the
 * child's stdout line by line to follow PrintMessage actions. It waits for both snapshots from a
 * one-shot timer and for the CPU sampling started by a zero-threshold CPU listener. Finally it
 * ends the process to see the exit listener print.
 */
package com.alvero.probes.triggers;

import com.alvero.ProfiledApp;
import com.alvero.api.Controller;
import com.alvero.runtime.PresentableException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import static org.junit.Assert.*;

public class TriggersAgentTest {
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test(timeout = 60000)
  public void triggersRunInTheAgent() throws Exception {
    File startupTriggers = myTemp.newFile();
    FileOutputStream out = new FileOutputStream(startupTriggers);
    // Trigger text has a listener line followed by its actions on indented lines.
    out.write("JVMStartListener\n  PrintMessage message=started\n".getBytes("UTF-8"));
    out.close();
    File snapshotDir = myTemp.newFolder();
    int port = ProfiledApp.freePort();
    Process app = ProfiledApp.startWithAgent(port, ",triggers=" + startupTriggers + ",sessionname=Shop,dir=" + snapshotDir);
    try {
      BufferedReader output = new BufferedReader(new InputStreamReader(app.getInputStream()));
      // The JVM start listener's message must be the first output line, ahead of main's "ready".
      assertEquals("started", output.readLine());
      Controller controller = new Controller("localhost", port);
      String triggers = "TimerListener delay=1s maxTriggerCount=1\n"
          + "  PrintMessage message=uptime\\s${UPTIME\\sms}\\sms\n"
          + "  CaptureMemorySnapshot fileName=nightly-{sessionname}-{pid}\n"
          + "  CaptureMemorySnapshot\n"
          + "CPUUsageListener usageThresholdPercent=0\n"
          + "  StartCPUSampling\n"
          + "MethodListener methodPattern=com.alvero.ProfiledApp:main(String[])\n"
          + "  onenter: PrintMessage message=${METHOD}\n"
          + "JVMExitListener\n"
          + "  PrintMessage message=exiting\n";
      controller.setTriggers(triggers, false);
      // The expected value is the local parse-then-serialize of the same text, so the agent must
      // store that normalised form.
      String expected = EventListener.serializeListeners(EventListener.parseListeners(triggers));
      assertEquals(expected, controller.getTriggers());
      try {
        // A rejected set must leave the previously installed triggers unchanged, as the next
        // assertion checks.
        controller.setTriggers("TimerListener\n  Launch\n", false);
        fail();
      } catch (PresentableException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("Unknown action: Launch"));
      }
      assertEquals(expected, controller.getTriggers());

      // Any line before the timer's uptime message must be "ready".
      for (String line; !(line = output.readLine()).startsWith("uptime "); ) {
        assertEquals("ready", line);
      }
      // No timeout of its own; the test's 60 s limit bounds this wait.
      while (snapshotDir.list().length < 2) {
        Thread.sleep(100);
      }
      String[] snapshots = snapshotDir.list();
      Arrays.sort(snapshots);
      // After sorting, the default name comes first because uppercase "S" sorts before lowercase
      // "n". For example, "Shop-…" precedes "nightly-…".
      assertTrue(snapshots[0], snapshots[0].matches("Shop-\\d{4}-\\d\\d-\\d\\d\\.snapshot"));
      // The fileName pattern has {sessionname} and {pid} replaced, and the snapshot extension
      // added.
      assertEquals("nightly-Shop-" + app.pid() + ".snapshot", snapshots[1]);
      while ((controller.getStatus() & Controller.CPU_TRACING) != Controller.CPU_SAMPLING) {
        Thread.sleep(100);
      }
      // Requests normal rather than forcible termination, so the exit listener gets to print
      // before the JVM ends.
      app.toHandle().destroy();
      assertEquals("exiting", output.readLine());
    } finally {
      ProfiledApp.stop(app);
    }
  }
}

/*
 * Tests two launcher paths. One is the Mac start in a JVM without a display. The other is an agent
 * handing its session to a UI controller exported over RMI. The first test captures System.out and
 * checks that mainMac leaves a marker file named after the pid and prints a hint. It also checks
 * that mainMac returns before LaunchArgs.args is set. The second test exports the controller on a
 * free port and starts a JVM whose agent is given that port. It polls until SessionManager holds
 * the agent's session, then calls the controller directly with invalid ports and reads the failure
 * from the default uncaught-exception handler.
 */
package com.alvero;

import com.alvero.gui.session.SessionManager;
import com.alvero.launch.LaunchArgs;
import com.alvero.runtime.UIController;
import com.alvero.util.WrappedException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import static org.junit.Assert.*;

public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void noDisplay() {
    // Set in @BeforeClass so the property is in place before either test reaches AWT or Swing
    // code.
    System.setProperty("java.awt.headless", "true");
  }

  @Test
  public void macStartWithoutDisplayLeavesMarkerAndPrintsHint() throws Exception {
    // The pid names the marker file that mainMac is expected to create; the cast matches mainMac's
    // int parameter.
    int pid = (int) ProcessHandle.current().pid();
    File marker = new File("/tmp/yjp_ui_marker_" + pid);
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // An autoflushing stream over the buffer catches the hint mainMac prints; the finally block
    // restores the real stream even if mainMac throws.
    System.setOut(new PrintStream(buf, true));
    try {
      Main.mainMac(pid);
    } finally {
      System.setOut(out);
    }
    assertTrue(marker.isFile());
    marker.delete();
    assertTrue(buf.toString().startsWith("Cannot start the profiler UI: display is not available"));
    // returned before the UI start
    assertNull(LaunchArgs.args);
  }

  @Test
  public void agentHandsSessionToUIThroughRegistry() throws Exception {
    int idePort = ProfiledApp.freePort();
    // Exported before the agent JVM starts, because the agent is given this port through the
    // ideport option.
    Main1.exportUIController(idePort);
    File agentDir = tmp.newFolder();
    Process app = ProfiledApp.startWithAgent(ProfiledApp.freePort(), ",sessionname=HandedOver,ideport=" + idePort + ",dir=" + agentDir);
    AtomicReference<Throwable> uncaught = new AtomicReference<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // The failure from the bad call below is not thrown to the test; it ends up in this handler.
    // The saved handler is put back in the finally block.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.set(e));
    try {
      SessionManager sessions = SessionManager.getInstance();
      // Polls at most 100 times, 100 ms apart (about 10 s). Each empty invokeAndWait lets queued
      // Swing events run before the session is checked again.
      for (int i = 0; i < 100 && sessions.getSession() == null; i++) {
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { });
      }
      assertEquals("HandedOver", sessions.getSession().getSessionName());
      assertEquals(agentDir.getAbsoluteFile(), sessions.getLocalSnapshotsDirectory());

      // no agent port and no fallback session: the directory is taken, the failure is rethrown
      UIController ui = (UIController) LocateRegistry.getRegistry("localhost", idePort).lookup(UIController.REMOTE_INTERFACE_NAME);
      File dir = tmp.newFolder();
      // Passing -1 for both ports with a new directory: the directory is applied, but the
      // connection fails.
      ui.connectToProfiledApplication(-1, -1, dir.getPath());
      // The empty task drains work that the call queued on the event thread, so the assertions
      // below see its effects.
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals(dir, sessions.getLocalSnapshotsDirectory());
      assertEquals("HandedOver", sessions.getSession().getSessionName());
      assertTrue(uncaught.get() instanceof WrappedException);
      assertTrue(uncaught.get().getCause().getMessage().startsWith("Port number -1 is invalid"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
      ProfiledApp.stop(app);
    }
  }
}

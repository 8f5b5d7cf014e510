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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import static org.junit.Assert.*;

public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void noDisplay() {
    System.setProperty("java.awt.headless", "true");
  }

  @Test
  public void macStartWithoutDisplayLeavesMarkerAndPrintsHint() throws Exception {
    int pid = (int) ProcessHandle.current().pid();
    File marker = new File("/tmp/yjp_ui_marker_" + pid);
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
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
  public void remoteCallThroughRegistryReachesUIController() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Main1.exportUIController(port);
    UIController ui = (UIController) LocateRegistry.getRegistry("localhost", port).lookup(UIController.REMOTE_INTERFACE_NAME);

    AtomicReference<Throwable> uncaught = new AtomicReference<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.set(e));
    try {
      File dir = tmp.newFolder();
      // no agent port and no fallback session: the directory is taken, the failure is rethrown
      ui.connectToProfiledApplication(-1, -1, dir.getPath());
      SwingUtilities.invokeAndWait(() -> { });
      assertEquals(dir, SessionManager.getInstance().getLocalSnapshotsDirectory());
      assertTrue(uncaught.get() instanceof WrappedException);
      assertTrue(uncaught.get().getCause().getMessage().startsWith("Port number -1 is invalid"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }
}

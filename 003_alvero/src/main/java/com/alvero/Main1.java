package com.alvero;

import com.alvero.gui.UIApplication;
import com.alvero.gui.session.SessionManager;
import com.alvero.launch.LaunchArgs;
import com.alvero.runtime.UIController;
import com.alvero.runtime.UIControllerImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;

import javax.swing.SwingUtilities;

/**
 * The UI start, run by Main through the tools class loader once LaunchArgs holds the arguments:
 * the main frame, the remote UI controller and, when the arguments name an agent port or a
 * session, the connection to that application.
 */
public final class Main1 {
  private Main1() {
  }

  static void entry() throws Exception {
    int idePort = -1;
    int agentPort = -1;
    long sessionId = -1;
    String snapshotDir = null;
    // LaunchArgs throws IllegalStateException for an argument that is absent
    try {
      idePort = LaunchArgs.getIdePort();
    } catch (IllegalStateException ignored) {
    }
    try {
      agentPort = LaunchArgs.getAgentPort();
    } catch (IllegalStateException ignored) {
    }
    try {
      sessionId = LaunchArgs.getSessionId();
    } catch (IllegalStateException ignored) {
    }
    try {
      snapshotDir = LaunchArgs.getSnapshotDir();
    } catch (IllegalStateException ignored) {
    }

    // The anonymous class below can only capture a final local, and snapshotDir is reassigned
    // above, so it is copied here.
    final String localSnapshotsDirectory = snapshotDir;
    // Blocks until the frame is visible and the directory is set, so the controller is exported
    // and connected only after the UI exists.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        if (localSnapshotsDirectory != null) {
          SessionManager.getInstance().setLocalSnapshotsDirectory(new File(localSnapshotsDirectory));
        }
        UIApplication.getInstance().getMainFrame().setVisible(true);
      }
    });

    UIControllerImpl uiController = exportUIController(idePort);
    // Connects when either an agent port or a session ID was given; -1 marks an argument that was
    // absent.
    if (agentPort != -1 || sessionId != -1) {
      uiController.connectToProfiledApplication(agentPort, sessionId, null);
    }
  }

  /**
   * Everything listens on loopback only. Without an IDE port (-1) no registry is made: the
   * controller then serves this process alone.
   */
  static UIControllerImpl exportUIController(int idePort) throws Exception {
    // Set before anything is exported, so the stubs handed out name localhost as their host.
    System.setProperty("java.rmi.server.hostname", "localhost");
    // A socket factory can be set only once per JVM; a second call throws SocketException, so this
    // method may run at most once per process.
    RMISocketFactory.setSocketFactory(new RMISocketFactory() {
      public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
      }

      public ServerSocket createServerSocket(int port) throws IOException {
        // Backlog of 50, bound to the loopback address, so no other machine can reach the registry
        // or the controller.
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      }
    });
    UIControllerImpl uiController = new UIControllerImpl();
    if (idePort != -1) {
      LocateRegistry.createRegistry(idePort).rebind(UIController.REMOTE_INTERFACE_NAME, uiController);
    }
    return uiController;
  }
}

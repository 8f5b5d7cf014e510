/*
 * Server side of the UIController remote interface, through which another process drives this UI
 * over RMI. Each remote method only queues a Runnable on the Swing event thread and returns at
 * once, so the remote caller never waits for the UI work and never sees its exceptions. Connecting
 * first applies an optional snapshot directory, then tries the local port, and falls back to a
 * session id when one is given.
 */
package com.alvero.runtime;

import com.alvero.gui.UIApplication;
import com.alvero.gui.connect.Connector;
import com.alvero.gui.session.SessionManager;
import com.alvero.net.HostPort;
import com.alvero.util.WrappedException;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.SwingUtilities;

public final class UIControllerImpl extends UnicastRemoteObject implements UIController {
  /**
   * The UnicastRemoteObject superclass constructor exports this object for remote calls, which is
   * why it can throw RemoteException.
   */
  public UIControllerImpl() throws RemoteException {
  }

  public void connectToProfiledApplication(final int appUiPort,
                                           final long sessionId,
                                           final String snapshotDir) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {

        // A null or empty directory leaves the current local snapshots setting unchanged.
        if (snapshotDir != null && !snapshotDir.isEmpty()) {
          SessionManager.getInstance().setLocalSnapshotsDirectory(new File(snapshotDir));
        }

        try {
          Connector.connect(new HostPort("localhost", appUiPort));
        } catch (Exception e) {
          // A session id of -1 means no fallback session, so the failure is rethrown; it is raised
          // on the event thread, not returned to the remote caller.
          if (sessionId == -1) {
            throw new WrappedException(e);
          } else {
            SessionManager.getInstance().connectToSession(sessionId);
          }
        }
      }
    });

  }

  public void activateWindow() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        UIApplication.getInstance().getMainFrame().toFront();
      }
    });
  }

  public void openSnapshot(String snapshotPath)   {
  }

}

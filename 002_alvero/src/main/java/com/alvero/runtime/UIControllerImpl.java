/*
 * RMI remote object whose calls are handed to the Swing event thread through invokeLater. Each
 * call returns to the remote caller at once, and any failure surfaces on that thread instead.
 */
package com.alvero.runtime;

import com.alvero.gui.UIApplication;
import com.alvero.gui.connect.Connector;
import com.alvero.gui.session.SessionManager;
import com.alvero.net.HostPort;
import com.alvero.util.WrappedRuntimeException;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.SwingUtilities;

public final class UIControllerImpl extends UnicastRemoteObject implements UIController {
  public UIControllerImpl() throws RemoteException {
    super();
  }

  @Override
  public void connectToProfiledApplication(final int port, final long sessionID, final String snapshotDir) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // A null or empty directory leaves the session manager's snapshot directory unchanged.
        if (snapshotDir != null && !snapshotDir.isEmpty()) {
          SessionManager.getInstance().setLocalSnapshotsDirectory(new File(snapshotDir));
        }
        try {
          Connector.connect(new HostPort("localhost", port));
        } catch (Exception e) {
          // With a session ID of -1 the connect failure is rethrown wrapped; any other ID falls
          // back to opening that session through the session manager.
          if (sessionID == -1L) {
            throw new WrappedRuntimeException(e);
          }
          SessionManager.getInstance().connectToSession(sessionID);
        }
      }
    });
  }

  @Override
  public void activateWindow() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        UIApplication.getInstance().getMainFrame().toFront();
      }
    });
  }

  @Override
  public void openSnapshot(String path) {
  }
}

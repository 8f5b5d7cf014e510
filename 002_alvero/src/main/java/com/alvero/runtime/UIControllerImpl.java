package com.alvero.runtime;

import com.alvero.client.RemoteControllerClient;
import com.alvero.ui.ApplicationWindows;
import com.alvero.ui.sessions.ProfilingSessions;
import com.alvero.ui.controllers.ControllerRegistry;
import com.alvero.util.WrappedRuntimeException;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.SwingUtilities;

/**
 * RMI entry point exported on construction; every UI action is posted to the Swing event thread
 * because remote calls arrive on RMI threads.
 */
public final class UIControllerImpl extends UnicastRemoteObject implements UIController {
  public UIControllerImpl() throws RemoteException {
    super();
  }

  @Override
  public void connectToProfiledApplication(final int port, final long sessionID, final String snapshotDir) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // A null or empty directory leaves the current snapshot directory unchanged.
        if (snapshotDir != null && !snapshotDir.isEmpty()) {
          ProfilingSessions.getInstance().setSnapshotDirectory(new File(snapshotDir));
        }
        try {
          ControllerRegistry.register(new RemoteControllerClient("localhost", port));
        } catch (Exception e) {
          // A session ID of -1 means no session to report to, so the failure propagates out of the
          // event-thread task instead.
          if (sessionID == -1L) {
            throw new WrappedRuntimeException(e);
          }
          ProfilingSessions.getInstance().reportConnectionFailure(sessionID);
        }
      }
    });
  }

  @Override
  public void activateWindow() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ApplicationWindows.getInstance().getMainWindow().toFront();
      }
    });
  }

  @Override
  public void openSnapshot(String path) {
  }
}

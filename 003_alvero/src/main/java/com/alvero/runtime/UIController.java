package com.alvero.runtime;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface through which another process drives a running UI.
 */
public interface UIController extends Remote {
  public void activateWindow() throws RemoteException;

  public void openSnapshot(String snapshotPath) throws RemoteException;

  /**
   * @param appUiPort
   *        if value less than 0 or profiler process with given port is not started this parameter ignored 
   * @param sessionId
   *        if we could not connect to existed UI using this session
   *        and new UI process is started, UI calls
   *        {@link com.alvero.gui.session.SessionManager#connectToSession(long)} for specified session id
   * @param localSnapshotsDirectory
   *        if the UI should be focused to connect to the process without any user confirmation,
   *        User Interface will associate itself with the provided directory for local snapshots
   *        storage.
   */
  public void connectToProfiledApplication(final int appUiPort,
                                           final long sessionId,
                                           String localSnapshotsDirectory) throws RemoteException;

  /**
   * Name the remote object is registered under; both sides must use the same string.
   */
  public static final String REMOTE_INTERFACE_NAME = "yjp-ui-20071015";
}

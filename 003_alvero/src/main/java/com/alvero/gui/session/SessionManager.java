package com.alvero.gui.session;

import com.alvero.AgentSettings;
import com.alvero.api.ControllerImpl;
import com.alvero.runtime.PresentableException;

import java.io.File;
import java.util.ArrayList;

/**
 * The UI's connected session and its local snapshots directory. Used on the Swing event thread;
 * listeners run after every change.
 */
public final class SessionManager {
  private static SessionManager ourInstance;

  /**
   * Listeners are never removed; each setter runs all of them in the order they were added.
   */
  private final ArrayList<Runnable> myListeners = new ArrayList<Runnable>();
  private ControllerImpl mySession;
  private File myLocalSnapshotsDirectory = AgentSettings.snapshotsDir;

  private SessionManager() {
  }

  public static synchronized SessionManager getInstance() {
    if (ourInstance == null) {
      ourInstance = new SessionManager();
    }
    return ourInstance;
  }

  public void addListener(Runnable listener) {
    myListeners.add(listener);
  }

  /**
   * Null while no profiled application is connected.
   */
  public ControllerImpl getSession() {
    return mySession;
  }

  public void setSession(ControllerImpl session) {
    if (session == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    mySession = session;
    fireChanged();
  }

  public File getLocalSnapshotsDirectory() {
    return myLocalSnapshotsDirectory;
  }

  public void setLocalSnapshotsDirectory(File directory) {
    if (directory == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    myLocalSnapshotsDirectory = directory;
    fireChanged();
  }

  /**
   * Looks for the session among the agents listening on this machine's known ports and connects to
   * the first one whose session ID matches.
   */
  public void connectToSession(long sessionId) {
    // Ports are tried in the order AgentSettings lists them; a port where the controller cannot be
    // created is skipped.
    for (int port : AgentSettings.knownPorts) {
      ControllerImpl controller;
      try {
        controller = new ControllerImpl("localhost", port);
      } catch (PresentableException e) {
        continue;
      }
      if (controller.getSessionID() == sessionId) {
        setSession(controller);
        return;
      }
    }
    // Reached when no port answered or no answering agent had this session ID.
    throw new PresentableException("Cannot connect to the profiled application: session " + sessionId + " is not running on this machine.");
  }

  private void fireChanged() {
    // A listener that throws stops the later ones and the exception reaches the setter's caller,
    // with the new value already stored.
    for (Runnable listener : myListeners) {
      listener.run();
    }
  }
}

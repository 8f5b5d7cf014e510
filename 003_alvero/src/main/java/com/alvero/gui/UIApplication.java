/*
 * Builds one main frame with a centered session label and a bottom snapshots label. Both are kept
 * in step with SessionManager by registering update as a listener, so the labels are refilled
 * after every session or directory change. getInstance creates the instance lazily on first use.
 * Closing the window goes through Main.exitApp instead of disposing the frame.
 */
package com.alvero.gui;

import com.alvero.AgentSettings;
import com.alvero.Main;
import com.alvero.api.ControllerImpl;
import com.alvero.gui.session.SessionManager;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The profiler UI: one main frame showing the connected session and the local snapshots
 * directory. Created and used on the Swing event thread.
 */
public final class UIApplication {
  private static UIApplication ourInstance;

  private final JFrame myMainFrame = new JFrame(AgentSettings.productTitle);
  private final JLabel mySessionLabel = new JLabel("", SwingConstants.CENTER);
  private final JLabel mySnapshotsLabel = new JLabel();

  private UIApplication() {
    myMainFrame.getContentPane().add(mySessionLabel, BorderLayout.CENTER);
    myMainFrame.getContentPane().add(mySnapshotsLabel, BorderLayout.SOUTH);
    myMainFrame.setSize(640, 400);
    myMainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // exitApp also removes the respawn marker
    myMainFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        Main.exitApp(0);
      }
    });
    SessionManager.getInstance().addListener(new Runnable() {
      public void run() {
        update();
      }
    });
    // Called once here because listeners fire only on later changes; without it the labels would
    // start empty.
    update();
  }

  /**
   * Synchronized, so concurrent first calls create only one frame.
   */
  public static synchronized UIApplication getInstance() {
    if (ourInstance == null) {
      ourInstance = new UIApplication();
    }
    return ourInstance;
  }

  public JFrame getMainFrame() {
    return myMainFrame;
  }

  private void update() {
    ControllerImpl session = SessionManager.getInstance().getSession();
    // Without a session a fixed notice is shown. With one, the label shows its name followed by
    // its actual host and port in parentheses.
    mySessionLabel.setText(session == null
                           ? "No profiled application connected"
                           : "Session: " + session.getSessionName() + " (" + session.getActualHostAndPort() + ")");
    mySnapshotsLabel.setText("Local snapshots: " + SessionManager.getInstance().getLocalSnapshotsDirectory().getPath());
  }
}

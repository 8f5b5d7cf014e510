/*
 * Helpers for reaching profiler agents: picking a free local port, connecting to one agent with
 * retries, and probing a list of known applications in parallel. findApplications wraps the
 * parallel probe in a progress task. collectApplications gathers every controller that answered
 * into a shared list guarded by one lock.
 */
package com.alvero.util;

import com.alvero.Natives;
import com.alvero.api.ControllerImpl;
import com.alvero.client.RemoteControllerClient;
import com.alvero.discovery.agents.ApplicationInfo;
import com.alvero.ui.ProgressCallback;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.text.Pluralizer;
import com.alvero.runtime.PresentableException;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

public final class AgentLocator {
  public static int findFreePort() {
    // A non-positive native result falls back to binding port 0, letting the operating system pick
    // a free port that is read and then released when the socket closes.
    int port = Natives.getFreePort();
    if (port > 0) {
      return port;
    }

    try (ServerSocket serverSocket = new ServerSocket(0)) {
      return serverSocket.getLocalPort();
    } catch (IOException e) {
      throw new PresentableException("Launch failed: cannot allocate agent port: maximum connections reached?", e);
    }
  }

  public static ControllerImpl connect(String host, int port) throws WrappedRuntimeException {
    Exception error = null;
    // Up to 15 attempts one second apart, so an agent that is still starting gets about 15
    // seconds; only the last exception is kept and wrapped when all attempts fail.
    for (int i = 0; i < 15; i++) {
      RemoteControllerClient client;
      try {
        client = new RemoteControllerClient(host, port);
      } catch (Exception e) {
        error = e;
        Util.sleep(1000L);
        continue;
      }
      if (client == null) { throw new IllegalStateException("Method must not return null"); }
      return client;
    }
    throw new WrappedRuntimeException(error);
  }


  private static void collectApplications(final ArrayList<ApplicationInfo> apps, final ProgressMonitor monitor, final ArrayList<ControllerImpl> result) {
    if (result == null) { throw new IllegalArgumentException("Parameter 3 must not be null"); }
    if (monitor != null) {
      monitor.setText("No applications found so far");
    }
    // One lock guards the two counters and the result list, which the lookup threads update
    // concurrently.
    final Object lock = new Object();
    final MutableInt done = new MutableInt();
    final MutableInt found = new MutableInt();
    for (final ApplicationInfo app : apps) {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          try {
            ControllerImpl controller = new RemoteControllerClient(app.host, app.port);
            controller.myRemoteHostAndPort = app.hostAndPort;
            synchronized (lock) {
              found.increment();
              if (monitor != null) {
                monitor.setText(Pluralizer.pluralize(found.getValue(), "application") + " found so far");
              }
              result.add(controller);
            }
          } catch (Exception ignore) {
          } finally {
            // Counted in finally so a failed or refused probe still finishes its share and the
            // wait loop below can end.
            synchronized (lock) {
              done.increment();
            }
          }
        }
      };
      new Thread(task, "Local-Agent-Lookup").start();
    }

    // Polls every 10 ms until each started thread has reported, checking the monitor for
    // cancellation on every pass; an empty list ends on the first check.
    while (true) {
      if (monitor != null) {
        monitor.checkCanceled();
      }
      synchronized (lock) {
        if (done.getValue() == apps.size())
          break;
      }
      Util.sleep(10L);
    }
  }

  public static ControllerImpl[] findApplications(final ArrayList<ApplicationInfo> apps) {
    final ArrayList<ControllerImpl> found = new ArrayList<ControllerImpl>();
    ProgressCallback callback = new ProgressCallback() {
      public void run(ProgressMonitor monitor) {
        if (monitor == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
        monitor.setIndeterminate(true);
        collectApplications(apps, monitor, found);
      }
    };
    new ProgressTask("Looking for Applications...", 2, 0, callback);
    ControllerImpl[] result = (ControllerImpl[]) found.toArray(new ControllerImpl[found.size()]);
    if (result == null) { throw new IllegalStateException("Method must not return null"); }
    return result;
  }
}

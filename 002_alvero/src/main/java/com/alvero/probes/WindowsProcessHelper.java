/*
 * Tells registered listeners when a watched process exits and passes them its exit code.
 * addListener reads the process handle by reflection, keeps the listeners for each handle and, for
 * the first listener of a handle, assigns an internal id and registers that id with Callback. A
 * daemon thread, started by the first addListener, polls Callback for exited processes, removes
 * their entries from both maps and calls each listener. Both maps are guarded by the lock on
 * ourHandle2Listeners.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WindowsProcessHelper {

  /**
   * Calling this makes the class initialize, which creates the listener thread; only addListener
   * starts it.
   */
  public static void ensureListenerThreadCreated() {
  }

  /**
   * Created before the maps below are set, which is fine because the thread runs only after start
   * in addListener.
   */
  private static final Thread ourListenerThread = createListenerThread();
  private static boolean ourListenerThreadStarted;
  private static final HashMap ourHandle2Listeners = new HashMap();
  private static final HashMap ourInternalProcessID2Handle = new HashMap();
  private static int ourProcessCount;

  public static void addListener(Process process, WindowsProcessExitListener listener) {
    if (process == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (listener == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");
    synchronized (ourListenerThread) {
      // The flag is set before start, so a failed start is logged once and never retried.
      if (!ourListenerThreadStarted) {
        ourListenerThreadStarted = true;
        try {
          ourListenerThread.start();
        } catch (Throwable t) {
          Callback.messageToLogFile("error: could not start Windows process listener" + Callback.getExceptionStackTrace(t));
        }
      }
    }
    Long handle = getProcessHandle(process);
    // If the handle cannot be read, the listener is not registered and no error is raised.
    if (handle == null)
      return;
    synchronized (ourHandle2Listeners) {
      ArrayList listeners = (ArrayList) ourHandle2Listeners.get(handle);
      boolean newEntry = false;
      if (listeners == null) {
        listeners = new ArrayList();
        ourHandle2Listeners.put(handle, listeners);
        newEntry = true;
      }
      listeners.add(listener);
      if (newEntry) {
        // Ids start at 1 and grow by one for each new handle; the int key is boxed to Integer,
        // which matches the boxed lookup in the listener thread.
        int internalProcessID = ++ourProcessCount;
        ourInternalProcessID2Handle.put(internalProcessID, handle);
        Callback.registerProcessExitListener(handle, internalProcessID);
      }
    }
  }

  private static Long getProcessHandle(Process process) {
    if (process == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    CallStatus status = new CallStatus();
    // Reads the long field named "handle" of the Process implementation; a failed read gives null
    // instead of an exception.
    long handle = ReflectionUtil.getFieldLongValue(process.getClass(), process, "handle", status);
    if (status.failed())
      return null;
    return handle;
  }

  private static Thread createListenerThread() {
    Thread t = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              continue;
            }
            // The result holds pairs: for [3, 0, 7, 1], id 3 exited with code 0 and id 7 with code
            // 1.
            int[] exitedProcesses = Callback.getExitedProcesses();
            if (exitedProcesses == null) {
              continue;
            }
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              continue;
            }
            synchronized (ourHandle2Listeners) {
              for (int i = 0; i < exitedProcesses.length; i += 2) {
                int internalProcessID = exitedProcesses[i];
                int exitCode = exitedProcesses[i + 1];
                // Removing both entries means each listener is called at most once, and a later
                // addListener for the same handle starts over with a new id.
                Long handle = (Long) ourInternalProcessID2Handle.remove(internalProcessID);
                if (handle != null) {
                  ArrayList listeners = (ArrayList) ourHandle2Listeners.remove(handle);
                  if (listeners != null) {
                    for (Iterator iter = listeners.iterator(); iter.hasNext();) {
                      WindowsProcessExitListener listener = (WindowsProcessExitListener) iter.next();
                      // Listeners run while holding ourHandle2Listeners, so a listener that calls
                      // addListener from another thread would block; an exception is logged and
                      // the other listeners and processes are still told.
                      try {
                        listener.processExited(exitCode);
                      } catch (Throwable t) {
                        Callback.messageToLogFile(Callback.getExceptionStackTrace(t));
                      }
                    }
                  }
                }
              }
            }
          } catch (Throwable t) {
            // Any other failure is logged and the loop goes on, so one bad batch does not end the
            // polling.
            Callback.messageToLogFile(Callback.getExceptionStackTrace(t));
          }
        }
      }
    }, "YJP-Process-Exit-Listener");
    // A daemon thread, so the poller never keeps the JVM from exiting.
    t.setDaemon(true);
    return t;
  }

}

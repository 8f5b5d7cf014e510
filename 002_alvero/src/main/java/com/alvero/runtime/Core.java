package com.alvero.runtime;

import com.alvero.PlatformInfo;
import com.alvero.probes.triggers.EventListener;
import com.alvero.util.ObjectRef;
import com.alvero.util.TextUtil;
import com.alvero.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The agent's Java side: started by the native agent with its options, it holds the session,
 * serves the port through RequestListener, starts telemetry through TelemetryStartTask, captures
 * snapshots and keeps the triggers.
 */
public final class Core {
  /**
   * Empty until start fills it from sessionname= or the launch command.
   */
  public static String ourSessionName = "";
  public static String ourSnapshotNameFormat = Agent.DEFAULT_SNAPSHOT_NAME_FORMAT;
  /**
   * Set to the start time in milliseconds.
   */
  public static long ourSessionID;
  // the telemetry records the client is told the agent keeps; no option sets it
  public static int ourTelemetryLimit = 3600;
  public static volatile long ourStartTimeMs;
  public static volatile boolean ourCanAccessMBeans;

  private static String ourSnapshotDirectory;
  /**
   * Replaced as a whole, never changed in place, so readers see a consistent list without locking.
   */
  private static volatile List ourListeners = Collections.EMPTY_LIST;
  // captured snapshots, each {path, flags}
  private static final ArrayList ourSnapshots = new ArrayList();

  private Core() {
  }

  /**
   * Called by the native agent once, with its comma-separated options (port=N, sessionname=...,
   * dir=..., delay=ms); the port is bound on loopback only.
   */
  public static synchronized void start(String options) throws Exception {
    if (options == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int port = 0;
    int delayMs = 0;
    // Unknown options are ignored; one without '=' yields itself as value but matches no prefix.
    // Example: "port=10001,dir=/tmp/s" gives port 10001 and snapshot directory /tmp/s.
    for (String option : options.split(",")) {
      String value = option.substring(option.indexOf('=') + 1);
      // A non-numeric port or delay throws NumberFormatException out of start.
      if (option.startsWith("port=")) port = Integer.parseInt(value);
      else if (option.startsWith("sessionname=")) ourSessionName = value;
      else if (option.startsWith("dir=")) ourSnapshotDirectory = value;
      else if (option.startsWith("delay=")) delayMs = Integer.parseInt(value);
    }
    // Example: the command "app.jar -x" gives the session name app.jar.
    if (ourSessionName.isEmpty()) {
      // the main class or jar, as the launcher gave it
      ourSessionName = TextUtil.substringBefore(System.getProperty("sun.java.command", ""), ' ');
    }
    if (ourSnapshotDirectory != null) {
      // Created up front; whether that succeeded is not checked here.
      new File(ourSnapshotDirectory).mkdirs();
    }
    ourSessionID = System.currentTimeMillis();
    // the object counter that telemetry reads
    Callback.setupAllocationCounter();

    ServerSocket serverSocket = null;
    // An explicit port gets one try and its failure propagates; otherwise the default ports are
    // tried in order and only the last one's failure is thrown.
    for (int i = 0; serverSocket == null; i++) {
      try {
        // Backlog 50, bound to loopback, so only local clients can connect.
        serverSocket = new ServerSocket(port != 0 ? port : PlatformInfo.defaultPorts[i], 50, InetAddress.getLoopbackAddress());
      } catch (IOException e) {
        if (port != 0 || i == PlatformInfo.defaultPorts.length - 1) throw e;
      }
    }
    // Daemon threads, so the agent never keeps the profiled JVM alive.
    startDaemon(new RequestListener(serverSocket), "AlveRo agent: listener");
    startDaemon(new TelemetryStartTask(delayMs, true), "AlveRo agent: telemetry start");
    // getLocalPort reports the port actually bound, given or default.
    Callback.messageToLogFile("listening on port " + serverSocket.getLocalPort());
  }

  private static void startDaemon(Runnable runnable, String name) {
    Thread thread = new Thread(runnable, name);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Run for every accepted connection: it waits while start still fills the session fields.
   */
  static synchronized void onConnection() {
  }

  /**
   * @param name snapshot file name, may hold the name macros; empty for the session's name format
   * @param directory the directory to write to; empty for the snapshot directory
   * @param resultHolder receives the snapshot path, if not null
   * @return null on success, else the error text
   */
  static String captureSnapshot(String name, int socketFD, long flags, String directory, ObjectRef resultHolder) {
    try {
      // HPROF dumps go through OOMEDumper, other snapshots through the native engine with the
      // client's socket.
      boolean hprof = (flags & PlatformInfo.snapshotHprof) != 0;
      File dir = getSnapshotDirectory(TextUtil.emptyToNull(directory));
      File file = Agent.suggestSnapshotFile(TextUtil.defaultIfEmpty(name, ourSnapshotNameFormat), dir, ourSessionName, Callback.getPID(),
        hprof ? PlatformInfo.hprofExtension : PlatformInfo.snapshotExtension);
      String path = file.getAbsolutePath();
      if (hprof) {
        OOMEDumper.dumpHeap(path);
      } else {
        // the engine writes its progress packets to the client's socket
        String error = Callback.captureSnapshotSafe(path, socketFD, flags);
        // An engine error is returned as it is and nothing is recorded.
        if (error != null) return error;
      }
      // Recorded only after the file was written.
      Callback.addSnapshotInfo(path, flags);
      synchronized (ourSnapshots) {
        ourSnapshots.add(new Object[]{path, Long.valueOf(flags)});
      }
      Callback.messageToLogFile("snapshot captured: " + path);
      if (resultHolder != null) resultHolder.setValue(path);
      return null;
    } catch (Throwable e) {
      // Every failure, an Error included, becomes the returned text; a null message falls back to
      // toString.
      return e.getMessage() != null ? e.getMessage() : e.toString();
    }
  }

  /**
   * @return the snapshots captured in this session whose files still exist
   */
  static TransferrableSnapshotInfo[] getTransferrableSnapshots() {
    ArrayList result = new ArrayList();
    synchronized (ourSnapshots) {
      // Entries whose file is gone are skipped but stay in the list.
      for (Iterator it = ourSnapshots.iterator(); it.hasNext();) {
        Object[] snapshot = (Object[]) it.next();
        File file = new File((String) snapshot[0]);
        if (file.isFile()) {
          result.add(new TransferrableSnapshotInfo(file.getPath(), ((Long) snapshot[1]).intValue(), file.length(), file.lastModified()));
        }
      }
    }
    return (TransferrableSnapshotInfo[]) result.toArray(new TransferrableSnapshotInfo[result.size()]);
  }

  static File getSnapshotDirectory(String directory) {
    // A null directory means the one from the dir= option.
    return SnapshotDirectory.getSnapshotDirectory(directory != null ? directory : ourSnapshotDirectory);
  }

  /**
   * Files in the snapshot directory may be transferred to the client.
   */
  static boolean isPublicDirectory(File directory) {
    // Compared as absolute files; null is never public.
    return directory != null && directory.getAbsoluteFile().equals(getSnapshotDirectory(null).getAbsoluteFile());
  }

  static int getOOMEDumperStatus() {
    return OOMEDumper.getStatus();
  }

  static List getListeners() {
    return ourListeners;
  }

  /**
   * @param reserved callers pass false
   * @return null if the triggers were set, else the error text
   */
  static String setTriggers(String text, boolean showMessage, boolean reserved) {
    EventListener[] listeners;
    try {
      listeners = EventListener.parseListeners(text);
    } catch (RuntimeException e) {
      return e.getMessage();
    }
    // A parse error returns before this, so the previous triggers stay in force.
    ourListeners = Collections.unmodifiableList(Arrays.asList(listeners));
    if (showMessage) {
      Callback.message("Triggers changed", text);
    }
    return null;
  }

  /**
   * @return the stacks of all threads; the calling thread's starts below the method named
   */
  static String getThreadDump(String className, String methodName) {
    StringBuilder builder = new StringBuilder();
    for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      appendThread(builder, (Thread) entry.getKey(), (StackTraceElement[]) entry.getValue(), className, methodName);
    }
    return builder.toString();
  }

  static String getCurrentThreadDump(String className, String methodName) {
    StringBuilder builder = new StringBuilder();
    appendThread(builder, Thread.currentThread(), new Exception().getStackTrace(), className, methodName);
    return builder.toString();
  }

  private static void appendThread(StringBuilder builder, Thread thread, StackTraceElement[] elements, String className, String methodName) {
    // skip ends one past the last frame matching class and method, and with no match nothing is
    // skipped. Example: frames getCurrentThreadDump, X.m, Y.n with X.m named give skip 2, so the
    // dump starts at Y.n.
    int skip = 0;
    // Only the calling thread's stack holds the dump's own frames.
    if (thread == Thread.currentThread()) {
      for (int i = 0; i < elements.length; i++) {
        if (elements[i].getClassName().equals(className) && elements[i].getMethodName().equals(methodName)) skip = i + 1;
      }
    }
    builder.append("Thread \"").append(thread.getName()).append("\" #").append(thread.getId());
    // Daemon threads are marked in the header line.
    builder.append(thread.isDaemon() ? " daemon\n" : "\n");
    Util.appendStackElements(builder, elements, skip);
    builder.append('\n');
  }
}

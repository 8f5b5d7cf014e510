package com.alvero.runtime;

import com.alvero.AgentSettings;
import com.alvero.Constants;
import com.alvero.probes.triggers.EventListener;
import com.alvero.probes.triggers.JVMExitListener;
import com.alvero.probes.triggers.JVMStartListener;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.util.FileUtils;
import com.alvero.util.Strings;
import com.alvero.util.Util;
import com.alvero.util.ValueBox;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's Java start and its session state. The native agent calls start with the startup
 * options (comma-separated: port=N, onlylocal, dir=snapshot directory, sessionname=name,
 * ideport=N of a running UI to hand the session to, triggers=file of the triggers to set at start);
 * other options are the native engine's and are ignored here.
 */
public final class Core {
  /**
   * The port the agent listens on; -1 until the server socket is open. Read by reflection.
   */
  public static int ourPort = -1;

  static String ourSessionName;
  static String ourSnapshotNameFormat = Agent.DEFAULT_SNAPSHOT_NAME_FORMAT;
  /**
   * Set from the clock in init: the time in milliseconds when the agent started.
   */
  static long ourSessionID;
  /**
   * How many telemetry records the agent keeps: one hour at the one-second period.
   */
  static int ourTelemetryLimit = 3600;

  /**
   * The longest wait for the platform MBean server in getOOMEDumperStatus.
   */
  private static final int MBEAN_TIMEOUT_MS = 5000;

  private static HashMap<String, String> ourOptions;
  /**
   * Swapped as a whole by setTriggers, while other threads and the shutdown hook read it without
   * the lock.
   */
  private static volatile EventListener[] ourListeners = new EventListener[0];
  /**
   * Snapshots captured in this session, in capture order, with their flags.
   */
  private static final ArrayList<File> ourSnapshots = new ArrayList<File>();
  /**
   * Index-parallel to ourSnapshots; the two lists change only together, under ourSnapshots' lock.
   */
  private static final ArrayList<Long> ourSnapshotFlags = new ArrayList<Long>();

  /**
   * Called by the native agent once, when the VM is live. Binds the server socket before it
   * returns, so the port is known as soon as the agent is loaded.
   */
  static synchronized void start(String options) {
    // Later calls return at once, so the options are parsed and the socket opened only once per
    // process.
    if (ourOptions != null) return;
    ourOptions = new HashMap<String, String>();
    for (String option : options.split(",")) {
      // A bare option such as onlylocal is stored with an empty value so that containsKey finds
      // it.
      if (option.indexOf('=') == -1) ourOptions.put(option, "");
      Util.parseKeyValuePair(ourOptions, option);
    }
    // 0 means no UI hand-off, since init starts that thread only for a positive port. A
    // non-numeric value throws NumberFormatException out of start.
    int idePort = ourOptions.containsKey("ideport") ? Integer.parseInt(ourOptions.get("ideport")) : 0;
    // run() executes on this thread, so the server socket is bound before start returns.
    new InitTask(null, null, idePort, ourOptions.containsKey("onlylocal"), true).run();
    // The hook reads ourListeners when the JVM exits, so it uses the triggers set at that moment.
    Runtime.getRuntime().addShutdownHook(new Thread(Core::onJVMExit, "AlveRo agent: JVM exit"));
    if (ourOptions.containsKey("triggers")) {
      String error;
      try {
        // The file is read as UTF-8. A read or parse failure is only logged and does not stop the
        // agent from starting.
        error = setTriggers(new String(FileUtils.readBytes(new File(ourOptions.get("triggers"))), "UTF-8"), false, true);
      } catch (IOException e) {
        error = e.toString();
      }
      if (error != null) Callback.messageToLogFile("Cannot set the startup triggers: " + error);
    }
  }

  private static void onJVMExit() {
    performActions(JVMExitListener.class);
  }

  static HashMap<String, String> getOptions() {
    return ourOptions;
  }

  /**
   * Opens the server socket and starts the request, telemetry and UI hand-off threads. agentHost
   * and profilerDir are not used: the agent listens on loopback only, and the UI is reached
   * through its RMI registry, never launched from here.
   */
  static void init(Map<String, String> options, String agentHost, String profilerDir, int idePort,
               boolean onlyLocalConnections, boolean enableOOMEDumper, int telemetryStartDelayMs) {
    ourSessionName = options.containsKey("sessionname") ? options.get("sessionname") : getMainName();
    ourSessionID = System.currentTimeMillis();
    try {
      int port = options.containsKey("port") ? Integer.parseInt(options.get("port")) : 0;
      ServerSocket serverSocket = null;
      // With an explicit port only that port is tried. Otherwise the known ports are tried in
      // order and the first free one is used; for example, if the first is taken the agent listens
      // on the second.
      for (int i = 0; serverSocket == null; i++) {
        try {
          serverSocket = new ServerSocket(port != 0 ? port : AgentSettings.knownPorts[i], 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
          // Rethrown for an explicit port or the last known port; otherwise the loop moves on to
          // the next known port.
          if (port != 0 || i == AgentSettings.knownPorts.length - 1) throw e;
        }
      }
      ourPort = serverSocket.getLocalPort();
      startDaemon(new RequestListener(serverSocket), "AlveRo agent: requests");
    } catch (IOException e) {
      String ports = options.containsKey("port") ? options.get("port") : Arrays.toString(AgentSettings.knownPorts);
      throw new RuntimeException("AlveRo agent cannot listen on port " + ports + ": " + e.getMessage(), e);
    }
    startDaemon(new TelemetryStartTask(telemetryStartDelayMs, enableOOMEDumper), "AlveRo agent: telemetry start");
    // Negative or 0 starts no hand-off thread.
    if (idePort > 0) {
      startDaemon(new UIConnectTask(profilerDir, idePort), "AlveRo agent: UI hand-off");
    }
  }

  private static void startDaemon(Runnable runnable, String name) {
    Thread thread = new Thread(runnable, name);
    // Daemon threads do not keep the profiled application's JVM alive once its own threads end.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The main class's simple name, or the jar's name without extension.
   */
  private static String getMainName() {
    // The appended space means a command with no arguments still has a separator after its first
    // token.
    String main = Strings.getFirstToken(System.getProperty("sun.java.command", "") + " ", " ");
    if (main.endsWith(".jar")) {
      // Example: lib/app.jar gives app.
      return new File(main).getName().replaceAll("\\.jar$", "");
    }
    // The leading dot lets a class with no package still give its name: both a.b.Main and Main
    // give Main.
    return main.isEmpty() ? "Application" : Strings.getLastToken("." + main, ".");
  }

  /**
   * Hands the session to the UI listening on idePort, through its RMI registry.
   */
  static void connectToUI(String profilerDir, int idePort) {
    try {
      UIController ui = (UIController) LocateRegistry.getRegistry("localhost", idePort).lookup(UIController.REMOTE_INTERFACE_NAME);
      // Passes this agent's port, session ID and absolute snapshot directory. Any failure,
      // including no registry on idePort, is only logged.
      ui.connectToProfiledApplication(ourPort, ourSessionID, getSnapshotDirectory(null).getAbsolutePath());
    } catch (Exception e) {
      Callback.messageToLogFile("Cannot reach the profiler UI on port " + idePort + ": " + e);
    }
  }

  /**
   * Nothing to prepare per connection.
   */
  static void onConnection() {
  }

  /**
   * The platform MBean server; its first creation can hang in some containers, so it is fetched on
   * a helper thread (MBeanServerThread) and waited for with a timeout.
   */
  static Object getPlatformMBeanServer() {
    return java.lang.management.ManagementFactory.getPlatformMBeanServer();
  }

  static File getSnapshotDirectory(@Nullable String directory) {
    // An explicit directory takes precedence over the dir option; with neither, null is passed on.
    return SnapshotDirectory.getSnapshotDirectory(directory != null ? directory : ourOptions.get("dir"));
  }

  /**
   * Snapshots are transferable from the snapshot directory.
   */
  static boolean isPublicDirectory(File directory) {
    // Compared as absolute files, so relative and absolute spellings of the same path match, but
    // other spellings of the same directory do not.
    return directory != null && directory.getAbsoluteFile().equals(getSnapshotDirectory(null).getAbsoluteFile());
  }

  /**
   * Captures a snapshot into a new file of the snapshot directory: SNAPSHOT_HPROF dumps the heap
   * through the diagnostic MBean, any other flags go to the native engine.
   *
   * @param name snapshot file name, may hold the name macros; empty for the session's name format
   * @return null on success, else the error text
   */
  static String captureSnapshot(String name, int socketFd, long flags, String directory,
                                @Nullable ValueBox<String> nameOut) {
    try {
      boolean hprof = (flags & Constants.SNAPSHOT_HPROF) != 0;
      File file = Agent.suggestSnapshotFile(Strings.notEmpty(name, ourSnapshotNameFormat), getSnapshotDirectory(null), ourSessionName,
        Callback.getPID(), hprof ? ".hprof" : ".snapshot");
      if (hprof) {
        OOMEDumper.dumpHeap(file.getPath());
      } else {
        // Only the low 32 bits of flags reach the engine, while the full long is recorded below.
        String error = Callback.captureSnapshotSafe(file.getPath(), (int) flags, 0);
        if (error != null) return error;
      }
      // Recorded only after a successful capture, so a failed capture is never offered for
      // transfer.
      synchronized (ourSnapshots) {
        ourSnapshots.add(file);
        ourSnapshotFlags.add(flags);
      }
      if (nameOut != null) nameOut.setValue(file.getAbsolutePath());
      return null;
    } catch (Exception e) {
      // Any exception becomes the returned text, falling back to toString when it has no message.
      return e.getMessage() != null ? e.getMessage() : e.toString();
    }
  }

  static TransferrableSnapshotInfo[] getTransferrableSnapshots() {
    ArrayList<TransferrableSnapshotInfo> result = new ArrayList<TransferrableSnapshotInfo>();
    synchronized (ourSnapshots) {
      for (int i = 0; i < ourSnapshots.size(); i++) {
        File file = ourSnapshots.get(i);
        try {
          // Digest, size and time are read on each call, so a file changed since capture is
          // reported as it is now.
          result.add(new TransferrableSnapshotInfo(file.getAbsolutePath(), digest(file), file.length(),
            file.lastModified(), ourSnapshotFlags.get(i)));
        } catch (Exception e) {
          // deleted or unreadable since: no longer transferable
        }
      }
    }
    // With no snapshots, the shared EMPTY_ARRAY itself is returned.
    return result.toArray(TransferrableSnapshotInfo.EMPTY_ARRAY);
  }

  private static String digest(File file) throws Exception {
    // MD5 of the whole file, read in 64 KiB blocks, returned as 32 lowercase hex digits.
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    InputStream in = new FileInputStream(file);
    try {
      byte[] buf = new byte[65536];
      for (int read; (read = in.read(buf)) != -1; ) md5.update(buf, 0, read);
    } finally {
      in.close();
    }
    StringBuilder hex = new StringBuilder();
    // %02x keeps leading zeros and prints a negative byte as its unsigned value, for example -1 as
    // ff.
    for (byte b : md5.digest()) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  /**
   * All threads' stacks; the calling thread's frames up to and including className.methodName are
   * left out.
   */
  static String getThreadDump(String className, String methodName) {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      appendThread(result, entry.getKey(), entry.getValue(), className, methodName);
      result.append('\n');
    }
    return result.toString();
  }

  static String getCurrentThreadDump(String className, String methodName) {
    StringBuilder result = new StringBuilder();
    appendThread(result, Thread.currentThread(), Thread.currentThread().getStackTrace(), className, methodName);
    return result.toString();
  }

  private static void appendThread(StringBuilder result, Thread thread, StackTraceElement[] trace,
                                   String className, String methodName) {
    int skip = 0;
    // Only the calling thread's frames are trimmed; other threads keep their full stacks.
    if (thread == Thread.currentThread()) {
      for (int i = 0; i < trace.length; i++) {
        // Frame 0 is the newest, so the last match is the outermost call. With recursion, every
        // frame down to that call is dropped; with no match nothing is.
        if (trace[i].getClassName().equals(className) && trace[i].getMethodName().equals(methodName)) skip = i + 1;
      }
    }
    result.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
    Util.printStackTraceElementArray(result, trace, skip);
  }

  /**
   * Callers get the array itself. setTriggers only swaps in a new array and never writes into one
   * it has published.
   */
  static EventListener[] getListeners() {
    return ourListeners;
  }

  /**
   * Replaces the triggers; those set on startup run their JVM start actions at once.
   *
   * @return null when the triggers are set, else the parse or probe registration error
   */
  static synchronized String setTriggers(String text, boolean cpuProfiling, boolean onStartup) {
    // The text is parsed before the old probes are unregistered, so text that does not parse
    // leaves the current triggers in place.
    try {
      EventListener[] listeners = EventListener.parseListeners(text);
      for (EventListener listener : ourListeners) {
        if (listener instanceof MethodListener) Callback.unregisterProbes(new String[]{((MethodListener) listener).getGeneratedProbeClass()});
      }
      // While the new probes register there are no triggers, so a registration failure leaves none
      // set and the old probes stay unregistered.
      ourListeners = new EventListener[0];
      for (EventListener listener : listeners) {
        if (listener instanceof MethodListener) registerProbe((MethodListener) listener);
      }
      // Published only after every probe has registered.
      ourListeners = listeners;
    } catch (Exception e) {
      return e.getMessage() != null ? e.getMessage() : e.toString();
    }
    // Runs only when the triggers were set.
    if (onStartup) performActions(JVMStartListener.class);
    return null;
  }

  /**
   * Only increased, under setTriggers' lock, so each generated probe gets a number that is never
   * reused.
   */
  private static int ourMethodListenerCount;

  /**
   * Makes the method trigger's probe class from the MethodListenerProbe template, registers it with
   * the engine, which calls it on entry to, return from and exception in the matching methods, and
   * hands it the trigger's actions.
   */
  private static void registerProbe(MethodListener listener) throws Exception {
    String error = Callback.registerProbesByBytecode(new byte[][]{listener.generateProbeByTemplate(++ourMethodListenerCount)}, true, false);
    if (error != null) throw new RuntimeException(error);
    // The registered class must be found through the system class loader, or
    // ClassNotFoundException makes setTriggers fail.
    Class<?> probe = Class.forName(listener.getGeneratedProbeClass(), true, ClassLoader.getSystemClassLoader());
    // The names must match public static fields of the generated probe: getField finds only public
    // fields, and set(null, ...) needs static ones.
    probe.getField("ourOnEnterActions").set(null, listener.getOnEnterActions().toArray(Action.NO_ACTIONS));
    probe.getField("ourOnReturnActions").set(null, listener.getOnReturnActions().toArray(Action.NO_ACTIONS));
    probe.getField("ourOnExceptionActions").set(null, listener.getOnExceptionActions().toArray(Action.NO_ACTIONS));
    probe.getField("ourFillThis").set(null, listener.myFillThis);
    probe.getField("ourFillParams").set(null, listener.myFillParams);
    probe.getField("ourFillReturnValue").set(null, listener.myFillReturnValue);
  }

  /**
   * Runs the actions of the listeners of the given type whose trigger count allows it; for the JVM
   * start and exit listeners, which telemetry does not fire.
   */
  private static void performActions(Class<? extends EventListener> type) {
    for (EventListener listener : ourListeners) {
      // Listeners of other types and those past their maximum count are skipped.
      if (!type.isInstance(listener) || listener.isTriggerCountExceeded()) continue;
      for (Action action : listener.getActions()) {
        // JVM start and exit involve no method call, so every context argument is null.
        Action.performSafe(action, null, null, null, null, null, null, null, null);
      }
      // Counted once per listener per event, after all of its actions have run.
      listener.onActionsCompleted();
    }
  }

  /**
   * Measures the average time of a call through the calibration workload and hands it to the
   * native engine.
   */
  static void calibrate() {
    Callback.startCalibrating();
    Calibration.Counter counter = new Calibration.Counter();
    // Ten rounds of the workload; the engine receives the mean time per counted call.
    for (int i = 0; i < 10; i++) {
      Calibration.performOperation(counter);
    }
    // max(..., 1) avoids division by zero when nothing was counted. Example: 5,000,000 ns over
    // 1000 calls gives 5000.
    Callback.setCalibrationResult((int) (counter.myTimeNs / Math.max(counter.myCount, 1)));
  }

  /**
   * @return -1 when the diagnostic MBean cannot be had, else OOMEDumper's status
   */
  static int getOOMEDumperStatus() {
    ValueBox<Object> server = new ValueBox<Object>();
    MBeanServerThread thread = new MBeanServerThread("AlveRo agent: MBean server", server);
    thread.setDaemon(true);
    thread.start();
    try {
      // Waits at most MBEAN_TIMEOUT_MS, and a server not fetched by then gives -1. An interrupt
      // ends the wait early and is not restored.
      thread.join(MBEAN_TIMEOUT_MS);
    } catch (InterruptedException ignored) {
    }
    return server.getValue() != null ? OOMEDumper.getStatus() : -1;
  }
}

/*
 * Gathers the agent's native entry points. Most members are native declarations; the Java bodies
 * are small wrappers around them. The Safe variants turn any Throwable from a native call into its
 * stack-trace text, so callers get either the native result or an error text in the same String.
 * forceGC tries the native collection first and falls back to System.gc. The getFieldObjectValue
 * overloads reduce a Field or Class to a field name and a JVM type descriptor for the native
 * lookup. triggerSnapshot and the thread-dump methods delegate to Core.
 */
package com.alvero.runtime;

import com.alvero.Constants;
import com.alvero.util.Util;

import java.lang.reflect.Field;

@SuppressWarnings({"UnusedDeclaration"})
public final class Callback {
  // The Java body ignores all four arguments and returns 0. The native yjpInit0 is declared
  // separately with the same parameters.
  public static int yjpInit(final Object nativeData, final int fastFlags, final int nReserved, final short magic) {
    return 0;
  }

  private static native int yjpInit0(final Object nativeData, final int fastFlags, final int nReserved,
      final short magic);

  // The body is empty, so a call costs only the call itself; the native yjpMethodEntry0 is
  // declared apart.
  public static void yjpMethodEntry(final int fastFlags) {
  }

  private static native void yjpMethodEntry0(final int fastFlags);

  public static void yjpMethodExit(final int fastFlags) {
  }

  private static native void yjpMethodExit0(final int fastFlags);

  public static native int createEventTable(final String name, final String description);

  public static native String getEventTableDescription(final int id);

  public static native int createEventTableRow(final int id);

  public static native void closeEventTableRow(final int id, final int row, final String description);

  public static native void deleteEventTableRow(final int id, final int row);

  public static native void setEventTableInt32Column(final int id, final int row, final int column, final int value);

  public static native void setEventTableLongColumn(final int id, final int row, final int column, final long value);

  public static native void setEventTableStringColumn(final int id, final int row, final int column,
      final String value);

  public static native void setMinimumRecordedLastingEventTime(final int id, final int ms);

  public static native int getPhase();

  public static native boolean isIBM();

  public static native long createObjectMap();

  public static native void deleteObjectMap(final long mapPtr);

  public static native int objectMapGet(final long mapPtr, final Object o);

  public static native int objectMapPut(final long mapPtr, final Object o, final int value, final boolean exists,
      final int default_);

  public static native long objectGetID(final Object o);

  public static native void registerProcessExitListener(final long processHandle, final int exitStatus);

  public static native int[] getExitedProcesses();

  public static native String captureSnapshot(final String fileName, final int flags,
      final long interestingThreadToDump);

  // Catching Throwable also covers Errors such as UnsatisfiedLinkError when no native
  // implementation is linked. The caller receives the stack-trace text in place of the result
  // string.
  public static String captureSnapshotSafe(final String fileName, final int flags, final long interestingThreadToDump) {
    try {
      return captureSnapshot(fileName, flags, interestingThreadToDump);
    } catch (final Throwable t) {
      return getExceptionStackTrace(t);
    }
  }

  public static native String startAllocationRecording(boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled,
      int sizeLimit, boolean sampledAllocationRecording);

  public static native void stopAllocationRecording();

  public static native boolean getAllocationRecordingSettingsRecordEachEnabled();

  public static native int getAllocationRecordingSettingsRecordEach();

  public static native boolean getAllocationRecordingSettingsSizeLimitEnabled();

  public static native int getAllocationRecordingSettingsSizeLimit();

  public static native boolean getAllocationRecordingSettingsSampledAllocationRecording();

  public static native void setCalibrationResult(int avgCPUCallOverheadNs);

  public static native int getCalibrationResult();

  public static native String startCPUProfiling(long mode, String settings);

  // Same pattern as captureSnapshotSafe: any Throwable becomes stack-trace text returned as the
  // String result.
  public static String startCPUProfilingSafe(final long mode, final String settings) {
    try {
      return startCPUProfiling(mode, settings);
    } catch (final Throwable t) {
      return getExceptionStackTrace(t);
    }
  }

  // Package-private, as are getStatus, findSnapshot and createMarker, so only classes in
  // com.alvero.runtime can call it.
  native static void startCalibrating();

  public static native void stopCPUProfiling(boolean dropData);

  public static native String startMonitorProfiling();

  public static native void stopMonitorProfiling();

  public static native void enableStackTelemetry();

  public static native void disableStackTelemetry();

  public static native void enableExceptionTelemetry();

  public static native void disableExceptionTelemetry();

  static native long getStatus();

  native static boolean findSnapshot(final String snapshotLocalName);

  public static native long getProcessCPUTimeNs(boolean includingChildrenProcesses);

  // Passes false, so the value excludes child processes.
  public static long getProcessCPUTimeNs() {
    return getProcessCPUTimeNs(false);
  }

  public static native long getProcessMemoryUsage();

  public static native long getProcessPhysicalMemoryUsage();

  public static native long getCurrentThreadCPUTimeNs();

  public static native long getUptimeMs();

  public static native void correctUptimeMs(long correctionMs);

  public static native int getTelemetryPeriodMs();

  public static native int setProperty(String key, String value);

  public static native int getStrID(String name);

  public static native int findPropertyRecordIndex(int id);

  public static native void setPropertyByRecordIndex(int recordIndex, int value);

  native static void createMarker(int recordType, int recordId);

  public static native void storeTelemetryRecord(int[] miscValues, int[] gaugeValues, int[] extStrIDs, int[] extValues);

  public static native void addSnapshotInfo(String uid, long delayMs);

  public static native void advanceGeneration(String name);

  public static native String getHostID();

  public static native int getPID();

  public static native long getCapabilities();

  public static native void writeTables(int socketFD, int filter, int[] stamps);

  public static native String getDatabaseStatistics();

  public static native void clearAllocationData();

  public static native void clearCPUData(boolean enableAllocationRecording);

  public static native void clearMonitorData();

  public static native void clearExceptions();

  public static native void retransformClassesLoadedBeforeAgentWasAttached0(String className);

  // static synchronized methods all lock Callback.class. The probe and event-table calls marked
  // this way therefore never run at the same time as one another.
  public static native synchronized String registerProbesByName(String[] methodPatterns);

  public static native synchronized String registerProbesByBytecode(byte[][] classBytecodes, boolean trusted,
      boolean replaceIfExist);

  public static native synchronized void unregisterProbes(String[] probeIds);

  public static native synchronized void addProbePaths(String[] paths);

  public static native synchronized String setProbeActivityModes(String[] probeNames, int[] activityModes);

  public static native synchronized String[] getProbes(int flagsMask);

  public static native synchronized boolean isProbeOn(String probeId);

  public static native synchronized void clearEventTables(String tableNamesRegExp);

  public static native synchronized String getTopEventTableNames();

  public static native void messageToLogFile(String message);

  public static native void messageToStdout(String message);

  public static native void messageToStderr(String message);

  public static native void message(String type, String message);

  public static native void messageToTable(String tableName, String message, String type);

  // System.gc runs only when the native request returns false; it is a request the JVM may ignore.
  public static void forceGC() {
    if (!forceGarbageCollectionJVMTI()) {
      System.gc();
    }
  }

  public static native boolean forceGarbageCollectionJVMTI();

  public static native byte[] patchTemplateClass(String[] args);

  public static native String validateMethodPattern(String pattern);

  public static native void onUncaughtException();

  public static native void throwException(Class cls);

  public static native int[] getFrozenThreadsImpl(long thresholdNano);

  public static native int[] getFreePorts(int maxPort);

  // Rejects null before delegating to Util.getStackTrace.
  public static String getExceptionStackTrace(final Throwable throwable) {
    if (throwable == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    return Util.getStackTrace(throwable);
  }

  // Only fileName is null-checked here. The other Core.captureSnapshot arguments are fixed: 0, an
  // empty string and null.
  public static void triggerSnapshot(final long flags, final String fileName) {
    if (fileName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    // SNAPSHOT_ON_EVENT is always set on top of the caller's flags.
    Core.captureSnapshot(fileName, 0, flags | Constants.SNAPSHOT_ON_EVENT, "", null);
  }

  // The vendor property defaults to "" so a missing value cannot throw. A substring match on the
  // vendor throws RuntimeException carrying the explanation; any other vendor returns normally.
  public static void checkDynamicProbesSupported() {
    final String vendor = System.getProperty("java.vm.vendor", "");
    if (vendor.contains("BEA")) {
      throw new RuntimeException(
          "Probe registration/unregistration in runtime is not supported in this"
              + " JRockit JVM version\n"
              + "due to a critical bug in JRockit's JVMTI implementation.\n"
              + "Please use JRockit R28 or newer, or Sun/Oracle JVM, or register probes on startup.");
    }
  }

  // Passes this class's name and the method name as literals; they are not derived from the
  // method, so a rename leaves them stale.
  public static String getThreadDump() {
    return Core.getThreadDump(Callback.class.getName(), "getThreadDump");
  }

  public static String getCurrentThreadDump() {
    return Core.getCurrentThreadDump(Callback.class.getName(), "getCurrentThreadDump");
  }

  public static native void setFieldObjectValue(Class fieldClass, Object instance, String fieldName, String fieldType,
      Object value) throws Exception;

  public static native Object getFieldObjectValue(Class fieldClass, Object instance, String fieldName, String fieldType)
      throws Exception;

  // Uses only the field's name and type. The class searched is the fieldClass argument, not the
  // Field's declaring class.
  public static <T> T getFieldObjectValue(final Class fieldClass, final Object instance, final Field field)
      throws Exception {
    return getFieldObjectValue(fieldClass, instance, field.getName(), field.getType());
  }

  // The cast to T is unchecked, so a mismatched T shows up only as a ClassCastException where the
  // caller uses the value.
  @SuppressWarnings({"unchecked"})
  public static <T> T getFieldObjectValue(final Class fieldClass, final Object instance, final String fieldName,
      final Class returnType) throws Exception {
    // Builds a JVM field descriptor: java.lang.String becomes "Ljava/lang/String;"; an array class
    // name is already one, e.g. "[Ljava.lang.String;" becomes "[Ljava/lang/String;".
    return (T)getFieldObjectValue(fieldClass, instance, fieldName, returnType.isArray() ? returnType.getName().replace('.', '/') : "L" + returnType.getName().replace('.', '/') + ";");
  }

  // Looks the field up on instance's runtime class. A null instance throws NullPointerException
  // before the native call.
  public static <T> T getFieldObjectValue(final Object instance, final String fieldName, final Class returnType)
      throws Exception {
    return getFieldObjectValue(instance.getClass(), instance, fieldName, returnType);
  }

  public static native long getFieldLongValue(Class fieldClass, Object instance, String fieldName) throws Exception;

  public static native Object callObjectMethod0(Class aClass, Object target, String methodName, String returnType)
      throws Exception;

  public static native Object callObjectMethod1(Class aClass, Object target, String methodName, String returnType,
      Object arg) throws Exception;

  public static native Class findLoadedClass(String className);

  public static native boolean shouldSkipThread();
}

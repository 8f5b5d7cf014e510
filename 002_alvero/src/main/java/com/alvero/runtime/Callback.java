/*
 * Java side of a native profiling agent: most members are native entry points, and the Java code
 * adds counting and filtering around method entry, exit, line and object-initialization hooks. The
 * private init_, methodEntry_, methodExit_ and methodLine variants share parameter lists with the
 * public yjp stubs. They either forward to native code, skip it via the adaptive-tracing bit set,
 * or bump counters directly in memory through sun.misc.Unsafe. setupTracing and
 * setupAllocationCounter must run first, since they create the bit set, ourTAO and the Unsafe
 * instance those paths dereference unchecked. Safe wrappers turn thrown errors into stack-trace
 * strings, and the dispatch helpers read typed values by string key.
 */
package com.alvero.runtime;

import com.alvero.PlatformInfo;
import com.alvero.util.Util;

import sun.misc.Unsafe;

@SuppressWarnings({ "UnusedDeclaration", "SameParameterValue", "InnerClassFieldHidesOuterClassField" })
public final class Callback {
  // Public hook stubs with empty bodies that return 0; the private variants below hold the working
  // logic.
  public static int yjpInit(
    final Object instance, final int methodID, final int firstLineNo, final short methodLen, final long data) {
    return 0;
  }

  // Passes the first four arguments to native code; data is not used.
  private static int init_A(
    final Object instance, final int methodID, final int firstLineNo, final short methodLen, final long data) {
    return yjpInit0(instance, methodID, firstLineNo, methodLen);
  }

  // Bumps this thread's ourTAO slot atomically, then adds one to a long in native memory at data
  // plus a block picked by the low two bits of the thread ID. Thread ID 6 gives 6 & 3 = 2 and
  // address data + 2 * 32768 = data + 65536.
  private static int init_CF4(
    final Object instance, final int methodID, final int firstLineNo, final short methodLen, final long data) {
    final int tid = (int) Thread.currentThread().getId();
    incTAO(tid);
    // each thread group counts in its own block of counters
    final long address = data + ((tid & (FACTOR_4 - 1)) << COUNTERS_PER_BLOCK_SHIFT);
    ourUnsafe.putLong(address, ourUnsafe.getLong(address) + 1);
    return 0;
  }

  // Spreads threads over eight blocks using the low three bits instead. Thread ID 13 gives 13 & 7
  // = 5 and address data + 163840.
  private static int init_CF8(
    final Object instance, final int methodID, final int firstLineNo, final short methodLen, final long data) {
    final int tid = (int) Thread.currentThread().getId();
    incTAO(tid);
    // each thread group counts in its own block of counters
    final long address = data + ((tid & (FACTOR_8 - 1)) << COUNTERS_PER_BLOCK_SHIFT);
    ourUnsafe.putLong(address, ourUnsafe.getLong(address) + 1);
    return 0;
  }

  public static long yjpMethodEntry(final int methodID, final long data) {
    return 0;
  }

  public static void yjpMethodExit(final int methodID, final long entryResult) {
  }

  public static void yjpMethodLine(final int lineNo, final long data) {
  }

  // data selects the mode: 0 forwards the line to native code, 1 drops it, and any other value is
  // written through as an int.
  private static void methodLine(final int lineNo, final long data) {
    if (data == 0) {
      yjpMethodLine0(lineNo);
    } else if (data != 1) {
      // data is the address where the current line number is stored
      ourUnsafe.putInt(data, lineNo);
    }
  }

  private static long methodEntry_NA(final int methodID, final long data) {
    return yjpMethodEntry0(methodID);
  }
  
  // Adaptive tracing keeps one bit per method ID below 8000000, packed 32 to an int, so the array
  // holds 8000000 >> 5 = 250000 ints. Entry returns 1 for an excluded method so that the matching
  // exit knows to skip native code.
  private static final int ADAPTIVE_TRACING_CACHE_CAPACITY = 8000000;
  private static final int ADAPTIVE_TRACING_SHOULD_INVOKE_EXIT_CALLBACK = 0;
  private static final int ADAPTIVE_TRACING_SHOULD_SKIP_EXIT_CALLBACK = 1;
  private static int[] ourAdaptiveTracingExcludedMethods = null;
  // ourUnsafeCreated records that an attempt was made, so a failed lookup is not retried and
  // ourUnsafe stays null.
  private static boolean ourUnsafeCreated = false;
  private static sun.misc.Unsafe ourUnsafe = null;

  // Filtered methods return the skip marker without calling native code, so methodExit_A must get
  // this value back to stay in step.
  private static long methodEntry_A(final int methodID, final long data) {
    if (isAdaptiveFiltered(methodID)) {
      return ADAPTIVE_TRACING_SHOULD_SKIP_EXIT_CALLBACK;
    }
    return yjpMethodEntry0(methodID);
  }

  // Entry-counting variants: like init_CF4 and init_CF8, they add one to a per-thread-group long
  // in native memory, but they leave ourTAO alone and return 0.
  private static long methodEntry_CF4(final int methodID, final long data) {
    final long address = data + (((int) Thread.currentThread().getId() & (FACTOR_4 - 1)) << COUNTERS_PER_BLOCK_SHIFT);
    ourUnsafe.putLong(address, ourUnsafe.getLong(address) + 1);
    return 0;
  }

  private static long methodEntry_CF8(final int methodID, final long data) {
    final long address = data + (((int) Thread.currentThread().getId() & (FACTOR_8 - 1)) << COUNTERS_PER_BLOCK_SHIFT);
    ourUnsafe.putLong(address, ourUnsafe.getLong(address) + 1);
    return 0;
  }
  
  private static void methodExit_NA(final int methodID, final long entryResult) {
    yjpMethodExit0(methodID, entryResult);
  }
  
  // Skips the native exit call exactly when entry returned the skip marker 1.
  private static void methodExit_A(final int methodID, final long entryResult) {
    if (entryResult != ADAPTIVE_TRACING_SHOULD_SKIP_EXIT_CALLBACK) {
      yjpMethodExit0(methodID, entryResult);
    }
  }

  // Sets bit id & 31 of word id >> 5; ID 70 sets bit 6 (mask 64) of word 2. IDs past the array are
  // ignored. It locks on the array itself, so setupTracing must have created the array first.
  static void excludeByAdaptiveTracing(int id) {
    synchronized (ourAdaptiveTracingExcludedMethods) {
      if ((id >> 5) >= ourAdaptiveTracingExcludedMethods.length) {
        return;
      }
      final int idx = id >> 5;
      ourAdaptiveTracingExcludedMethods[idx] |= (1 << (id & 0x1F));
    }
  }
  
  // Unsynchronized read of the bit that excludeByAdaptiveTracing sets. Negative IDs and IDs past
  // capacity are never filtered.
  private static boolean isAdaptiveFiltered(int id) {
    if (id < 0) {
      return false;
    }
    final int idx = id >> 5;
    if (idx >= ourAdaptiveTracingExcludedMethods.length) {
      return false;
    }
    int bits = ourAdaptiveTracingExcludedMethods[idx];
    final int mask = 1 << (id & 0x1f);
    return (bits & mask) != 0;
  }

  // Zeroes an existing array in place, so the object excludeByAdaptiveTracing locks on stays the
  // same; only the first call allocates. Returns whether Unsafe could be obtained.
  static boolean setupTracing() {
    if (ourAdaptiveTracingExcludedMethods != null) {
      for (int i = 0, length = ourAdaptiveTracingExcludedMethods.length; i < length; i++) {
        ourAdaptiveTracingExcludedMethods[i] = 0;
      }
    } else {
      ourAdaptiveTracingExcludedMethods = new int[ADAPTIVE_TRACING_CACHE_CAPACITY >> 5];
    }
    return ensureUnsafeCreated();
  }

  static boolean ensureUnsafeCreated() {
    try {
      if (!ourUnsafeCreated) {
        ourUnsafeCreated = true;
        try {
          // Unsafe's static theUnsafe field is read through the agent's own native field
          // accessors. The finally logs the outcome even if the lookup threw, and the outer catch
          // logs the stack trace.
          final long offset = getFieldID(Unsafe.class, "theUnsafe", "Lsun/misc/Unsafe;", true);
          ourUnsafe = (sun.misc.Unsafe) getFieldObjectValue(Unsafe.class, null, offset);
        } finally {
          Callback.messageToLogFile("ourUnsafe: " + (ourUnsafe != null));
        }
      }
    } catch (Throwable t) {
      Callback.messageToLogFile(getExceptionStackTrace(t));
    }
    return ourUnsafe != null;
  }

  // ourTAO holds 256 counters spaced 8 longs (64 bytes) apart, starting at element 8, so its
  // length is 256 * 8 + 8 = 2056. Threads share a counter when their IDs agree in the low 8 bits.
  private static final int TAO_ELEMENT_PADDING_POW = 3;
  private static final int TAO_ELEMENT_PADDING = 1 << TAO_ELEMENT_PADDING_POW;
  private static final int TAO_EFFECTIVE_ELEMENTS = 256;
  private static final int TAO_FIRST_EFFECTIVE_INDEX = TAO_ELEMENT_PADDING;
  private static long[] ourTAO = null;

  // Native-memory counter blocks: a shift of 15 puts blocks 32768 bytes apart, which is 4096
  // longs, matching COUNTERS_PER_BLOCK.
  private static final int FACTOR_4 = 4;
  private static final int FACTOR_8 = 8;
  private static final int COUNTERS_PER_BLOCK_POW = 12;
  private static final int COUNTERS_PER_BLOCK = 1 << COUNTERS_PER_BLOCK_POW;
  private static final int COUNTERS_PER_BLOCK_SHIFT = 15;

  // Without Unsafe, ourTAO stays null. incTAO and getTotalObjectsCreated rely on it being
  // allocated here.
  static void setupAllocationCounter() {
    if (!ensureUnsafeCreated()) {
      return;
    }
    ourTAO = new long[TAO_EFFECTIVE_ELEMENTS * TAO_ELEMENT_PADDING + TAO_FIRST_EFFECTIVE_INDEX];
  }

  // Sums the native count with every ourTAO slot (elements 8, 16, ... 2048), using volatile reads
  // at byte offset element * 8, the same offsets incTAO writes.
  static long getTotalObjectsCreated() {
    long result = getNativeAllocationCounterResult();
    for (int i = TAO_FIRST_EFFECTIVE_INDEX; i < ourTAO.length; i += TAO_ELEMENT_PADDING) {
      result += ourUnsafe.getLongVolatile(ourTAO, i << 3);
    }
    return result;
  }

  // Retries compare-and-swap until no other thread changed the value between the read and the
  // swap, so concurrent increments of a shared slot are not lost.
  private static void atomicInc(long[] arr, int index) {//index is a byte offset into the array
    for (;;) {
      final long v = ourUnsafe.getLongVolatile(arr, index);
      if (ourUnsafe.compareAndSwapLong(arr, index, v, v + 1)) {
        break;
      }
    }
  }

  // Addition binds tighter than shift, so the offset is (8 + (tid & 255) * 8) * 8. Thread ID 3
  // gives (8 + 24) * 8 = 256, the offset getTotalObjectsCreated reads for element 32.
  private static void incTAO(int tid) {
    atomicInc(ourTAO, TAO_FIRST_EFFECTIVE_INDEX + ((tid & 255) << TAO_ELEMENT_PADDING_POW) << 3);
  }

  private static native long getNativeAllocationCounterResult();
  private static native int yjpInit0(Object instance, int methodID, int firstLineNo, short methodLen);
  static native long yjpMethodEntry0(int methodID);
  private static native void yjpMethodLine0(int lineNo);
  static native void yjpMethodExit0(int methodID, long entryResult);

  public native static String startCPUProfiling(long flags, String reserved);

  // Any Throwable, including a link error from the native call, comes back as its stack-trace text
  // instead of propagating.
  public static String startCPUProfilingSafe(long flags, String reserved) {
    try {
      return startCPUProfiling(flags, reserved);
    } catch (Throwable e) {
      return getExceptionStackTrace(e);
    }
  }

  public native static void stopCPUProfiling(boolean save);

  public native static String startMonitorProfiling();
  public native static void stopMonitorProfiling();

  public native static void enableStackTelemetry();
  public native static void disableStackTelemetry();

  public native static void enableExceptionTelemetry();
  public native static void disableExceptionTelemetry();

  /**
   * @param name snapshot name
   */
  public native static String captureSnapshot(String name, int socketFD, long flags);

  /**
   * @return the result of captureSnapshot, or the stack trace of a thrown exception
   */
  public static String captureSnapshotSafe(String name, int socketFD, long flags) {
    try {
      return captureSnapshot(name, socketFD, flags);
    } catch (Throwable e) {
      return getExceptionStackTrace(e);
    }
  }

  public native static int createEventTable(String name, String description);
  public native static String getEventTableDescription(int nativeID);
  public native static int createEventTableRow(int nativeID);
  public native static void closeEventTableRow(int tablePtr, int rowPtr, boolean commit, String lastingEventName);
  public native static void deleteEventTableRow(int tablePtr, int rowPtr);

  public native static void setEventTableInt32Column(int tablePtr, int rowPtr, int columnID, int value);
  public native static void setEventTableLongColumn(int nativeID, int rowPtr, int columnID, long value);
  public native static void setEventTableStringColumn(int nativeID, int rowPtr, int columnID, String value);
  public native static void setMinimumRecordedLastingEventTime(int nativeID, int ms);

  public native static String startAllocationRecording(
    int recordEach, int sizeLimit, long flags);
  public native static void stopAllocationRecording();

  public native static int getAllocationRecordingSettingsRecordEach();

  public native static int getAllocationRecordingSettingsSizeLimit();

  public native static int getPhase();

  public native static boolean isIBM();

  public native static long createObjectMap();

  public native static void deleteObjectMap(long object_map_ptr);

  public native static int objectMapGet(long map_ptr, Object o);

  public native static int objectMapPut(long object_map_ptr, Object o, int value, boolean ifMissing, int event_table_ptr);

  public native static long objectGetID(Object o);

  public native static void registerProcessExitListener(long handle, int internalProcessID);

  public native static int[] getExitedProcesses();

  native static long getStatus();

  @SuppressWarnings({ "UnusedDeclaration" })
  static native boolean findSnapshot(String args);

  public native static void clearAllocationData();

  public native static void clearCPUData();

  public native static void clearMonitorData();

  public native static void clearExceptions();

  public native static void retransformClassesLoadedBeforeAgentWasAttached0();

  public native static long getProcessCPUTimeNs(boolean includeTelemetry);

  public static long getProcessCPUTimeNs() {
    return getProcessCPUTimeNs(false);
  }

  public native static long getProcessMemoryUsage();

  public native static long getProcessPhysicalMemoryUsage();

  public native static long getUptimeMs();

  public native static long getTimeNs();

  public native static void correctUptimeMs(long delta);

  public native static int getTelemetryPeriodMs();

  public native static int setProperty(String key, String value);

  public native static int getStrID(String value);
  public native static int findPropertyRecordIndex(int id);
  public native static void setPropertyByRecordIndex(int recordIndex, int value);

  @SuppressWarnings({ "UnusedDeclaration" })
  native static void createMarker(final int time_offset_ms, final int type_ptr);

  public native static void storeTelemetryRecord(int[] timestampsMs, int[] usedMemKiloBytes, int[] threadCounts, int[] cpuLoadsPercent);

  public native static void addSnapshotInfo(String name, long flags);

  public native static void advanceGeneration(String description);

  public native static int getPID();

  public native static long getCapabilities();

  public native static void writeTables(int socketFD, int tableMask, int[] stamps);

  public native static String getDatabaseStatistics();

  public native static boolean forceGarbageCollectionJVMTI();

  public native static void messageToLogFile(String message);

  public native static void messageToStdout(String message);

  public native static void messageToStderr(String message);

  public native static void message(String title, String message);

  public native static void messageToTable(String tableDescr, String headline, String text);

  // Falls back to System.gc when the native request reports failure.
  public static void forceGC() {
    if (!forceGarbageCollectionJVMTI()) {
      System.gc();
    }
  }

  public native static byte[] patchTemplateClass(String[] code);

  public native static String validateMethodPattern(String pattern);

  public native static void onUncaughtException();

  public static String getExceptionStackTrace(Throwable e) {
    if (e == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return Util.stackTraceToString(e);
  }

  public native static void throwException(Class anExceptionClass);

  public native static int[] getFreePorts(int numRequested);

  public native static int[] getFrozenThreadsImpl(long options);

  public static String getCurrentStackTrace(int num_skipped) {
    return Util.currentThreadDump(num_skipped + 1);
  }

  public static String getCommandLineSpaceSeparated(String[] args) {
    if (args == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return Util.quoteArgs(args);
  }

  public static String getCommandLineNewLineSeparated(String[] args) {
    if (args == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return Util.joinLines(args);
  }

  // Adds PlatformInfo.snapshotOnEvent to the caller's flags and passes socket 0, an empty string
  // and null to Core.captureSnapshot.
  public static void triggerSnapshot(long flags, String name) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    Core.captureSnapshot(name, 0, (flags | PlatformInfo.snapshotOnEvent), "", null);
  }

  public static void checkDynamicProbesSupported() {
    // A missing vendor property defaults to an empty string, so the check then passes.
    if (System.getProperty("java.vm.vendor", "").contains("BEA")) {
      throw new RuntimeException("Probe registration/unregistration in runtime is not supported in this JRockit JVM version\n" +
          "due to a critical bug in JRockit's JVMTI implementation.\n" +
          "Please use JRockit R28 or newer, or Sun/Oracle JVM, or register probes on startup.");
    }
  }

  public static String getThreadDump() {
    return Core.getThreadDump(Callback.class.getName(), "getThreadDump");
  }

  public static String getCurrentThreadDump() {
    return Core.getCurrentThreadDump(Callback.class.getName(), "getCurrentThreadDump");
  }

  public native synchronized static void clearEventTables(String name);

  public native synchronized static String getTopEventTableNames();

  public native synchronized static void unregisterProbes(String[] names);

  public native synchronized static String setProbeActivityModes(String[] pairs, int[] ids);

  public native synchronized static String[] getProbes(int options);

  public native synchronized static String registerProbesByName(String[] names);

  public native synchronized static String registerProbesByBytecode(byte[][] data, boolean dryRun, boolean userMode);

  public native synchronized static boolean isProbeOn(String probeName);

  public native synchronized static void addProbePath(String path);

  public native static int getProcessID(long options);

  private static native Object dispatchNullable(String key);

  private static native long dispatchLong(String key);

  // Values are looked up by string key in native code. dispatchNotNull turns null into a
  // RuntimeException naming the key, and dispatchBoolean maps any nonzero long to true.
  private static Object dispatchNotNull(String key) {
    final Object result = dispatchNullable(key);
    if (result == null) {
      throw new RuntimeException("null for " + key);
    }
    return result;
  }

  private static boolean dispatchBoolean(String key) {
    return dispatchLong(key) != 0;
  }

  public static String getHostID() {
    return (String) dispatchNotNull("d_host_id");
  }

  public static String getCommandLine() {
    return (String) dispatchNotNull("d_command_line");
  }

  public static int getSocketTimeoutMs() {
    return (int) dispatchLong("d_socket_timeout_ms");
  }

  // The key names the negative setting, so the result is inverted.
  public static boolean withHTTP() {
    return !dispatchBoolean("d_no_http");
  }

  public native static long getFieldID(final Class aClass, final String fieldName, final String signature, final boolean isStatic)
      throws Throwable;

  public native static Object getFieldObjectValue(final Class aClass, final Object instance, final long id) throws Throwable;

  public native static void setFieldObjectValue(
      final Class aClass, final Object instance, final long id, final Object fieldValue) throws Exception;

  public native static long getFieldLongValue(final Class aClass, final Object instance, final long fieldID) throws Throwable;

  public native static long getMethodID(Class aClass, String methodName, String signature, boolean isStatic) throws Throwable;

  public native static Object callObjectMethod0(final Class aClass, final Object instance, final long methodID)
      throws Throwable;

  public native static Object callObjectMethod1(
      final Class aClass, final Object instance, final long methodID, final Object methodArgument) throws Throwable;

  public native static Class findLoadedClass(String aName);

  public native static boolean shouldSkipThread();

}

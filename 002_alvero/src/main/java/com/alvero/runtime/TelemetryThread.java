/*
 * Runs a daemon thread that samples JVM management beans (memory pools, class loading, threads,
 * garbage collectors, CPU time) and probe counters at a fixed period. Each sample is stored as a
 * telemetry record through Callback and copied into the TelemetryValues statics, and trigger
 * listeners are then checked against those values. run() does one-time setup first: VM properties,
 * uptime correction, and counter discovery in getTelemetryCounters, which assigns string IDs. It
 * then loops over reset buffers, fillValues, storeTelemetryRecord, handleTriggers and sleep.
 * memPoolInfos and myCollectorNames live across samples so pool and collector indexes stay stable,
 * and the static processGetJVMThreadDumpImpl serializes a thread dump with deadlock flags apart
 * from the loop.
 */
package com.alvero.runtime;

import com.alvero.PlatformInfo;
import com.alvero.api.ProbeActivityMode;
import com.alvero.probes.Counter;
import com.alvero.probes.triggers.CPUUsageListener;
import com.alvero.probes.triggers.EventListener;
import com.alvero.probes.triggers.HeapMemoryUsageListener;
import com.alvero.probes.triggers.JVMExitListener;
import com.alvero.probes.triggers.JVMStartListener;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.NonHeapMemoryUsageListener;
import com.alvero.probes.triggers.TelemetryValues;
import com.alvero.probes.triggers.TimerListener;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.SleepAction;
import com.alvero.probes.triggers.actions.WaitForEventToFinishAction;
import com.alvero.util.TextUtil;
import com.alvero.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Sampling thread; fillValues and handleTriggers are private and are called only from its own run
 * loop, so the per-instance timestamps and collector list are touched by one thread.
 */
public final class TelemetryThread extends Thread
{
  /**
   * Slot indexes into the 7-element miscValues array built in run; slot 0 is never written here,
   * so it stays 0 after each per-sample Arrays.fill.
   */
  private final static int TELE_MISC_HEAP_MAX_KB = 6;
  private final static int TELE_MISC_NON_HEAP_MAX_KB = 1;
  private final static int TELE_MISC_UNLOADED_CLASS_COUNT = 2;
  private final static int TELE_MISC_PEAK_THREAD_COUNT = 3;
  private final static int TELE_MISC_CREATED_THREAD_COUNT = 4;
  private final static int TELE_MISC_DEADLOCK_COUNT = 5;

  /**
   * Slot indexes into the 12-element gaugeValues array; slots 0 to 10 are written by fillValues
   * and slot 11 stays 0.
   */
  private final static int TELE_GAUGE_HEAP_USED_KB = 0;
  private final static int TELE_GAUGE_HEAP_COMMITTED_KB = 1;
  private final static int TELE_GAUGE_NONHEAP_USED_KB = 2;
  private final static int TELE_GAUGE_NONHEAP_COMMITTED_KB = 3;
  private final static int TELE_GAUGE_LOADED_CLASS_COUNT = 4;
  private final static int TELE_GAUGE_LIVE_THREAD_COUNT = 5;
  private final static int TELE_GAUGE_DAEMON_THREAD_COUNT = 6;
  private final static int TELE_GAUGE_YOUNG_GC_COLLECTION_COUNT = 7;
  private final static int TELE_GAUGE_OLD_GC_COLLECTION_COUNT = 8;
  private final static int TELE_GAUGE_GC_TOTAL_COLLECTION_TIME = 9;
  private final static int TELE_GAUGE_CPU_TIME = 10;

  /**
   * Minimum uptime gap between deadlock scans; between scans fillValues reuses the cached
   * ourDeadlocksDetected flag.
   */
  private static final int DEADLOCK_CHECK_PERIOD_MSEC = 5000;

  /**
   * Filled lazily from OperatingSystemMXBean on the first sample where it is still <= 0. It is the
   * divisor for CPU usage percent (clamped to at least 1) and is passed to CPU-usage triggers.
   */
  public static int ourProcessorCount;
  /**
   * Set at each throttled deadlock check in fillValues; read back through isDeadlock().
   */
  public static boolean ourDeadlocksDetected;

  /**
   * Collector names in first-seen order. Position 0 is counted as young GC, position 1 as old GC,
   * and any later one only adds to total collection time. The published property key uses position
   * + 1.
   */
  private final ArrayList myCollectorNames;

  /**
   * String IDs fetched lazily from Callback.getStrID; 0 means not fetched yet.
   */
  private int myTeleExtClockStrID;
  private int myTeleExtCPUTimeKernelStrID;

  /**
   * Uptime of the previous CPU-percent calculation. It starts at 0, so the first percent is
   * averaged over all uptime so far.
   */
  private long myLastUptimeMsForCPUUsagePercent;
  /**
   * Starts at 0, so the first deadlock scan happens on the first sample taken after uptime passes
   * DEADLOCK_CHECK_PERIOD_MSEC.
   */
  private long myLastDeadlockCheckUptimeMs;

  private final boolean myEnableOOMEDumper;

  /**
   * As a daemon, the thread does not keep the JVM alive. The OOME flag is only acted on later,
   * when run() starts.
   */
  public TelemetryThread(boolean enableOOMEDumper)
  {
    super("YJPAgent-Telemetry");

    myEnableOOMEDumper = enableOOMEDumper;

    setDaemon(true);
    setPriority(Thread.NORM_PRIORITY);

    // Capacity 2 matches the young/old split used when summing collection counts.
    myCollectorNames = new ArrayList(2);
  }

  /**
   * Writes one thread-dump packet: header and uptime, then the count of non-null ThreadInfos, then
   * per thread its id, name, lock name, lock owner id, state ordinal, deadlock flag and stack
   * frames. Passing Integer.MAX_VALUE as depth asks for full stacks.
   */
  public static void processGetJVMThreadDumpImpl(DataOutputStream dos) throws IOException
  {
    if (dos == null)
    {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    final ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE);
    final long[] deadlockedThreadIDs = findDeadlockedThreads(threadMXBean);

    // getThreadInfo yields null for threads that ended between getAllThreadIds and the lookup. The
    // filter runs before the count is written so the count matches the entries that follow.
    final ArrayList<ThreadInfo> filteredInfos = new ArrayList<ThreadInfo>(threadInfos.length);
    for (ThreadInfo info : threadInfos)
    {
      if (info != null)
      {
        filteredInfos.add(info);
      }
    }

    Packet.writeHeader(dos);
    Packet.writeLong(dos, Callback.getUptimeMs());

    Packet.writeInt(dos, filteredInfos.size());
    for (ThreadInfo info : filteredInfos)
    {
      final long threadID = info.getThreadId();
      Packet.writeLong(dos, threadID);
      Packet.writeStringNullable(dos, info.getThreadName());
      Packet.writeStringNullable(dos, info.getLockName());
      Packet.writeLong(dos, info.getLockOwnerId());

      // Thread.State ordinal, so the reader must use the same enum order.
      Packet.writeInt(dos, info.getThreadState().ordinal());

      boolean deadlocked = false;
      // findDeadlockedThreads returns null both when nothing is deadlocked and on IBM VMs, so
      // every flag is false in those cases. The scan is linear per thread.
      if (deadlockedThreadIDs != null)
      {
        for (long deadlockedID : deadlockedThreadIDs)
        {
          if (deadlockedID == threadID)
          {
            deadlocked = true;
            break;
          }
        }
      }

      Packet.writeBoolean(dos, deadlocked);

      StackTraceElement[] stackTraceElements = info.getStackTrace();
      if (stackTraceElements.length != 0)
      {
        final ArrayList elements = new ArrayList(stackTraceElements.length);
        for (int i = 0; i < stackTraceElements.length; i++)
        {
          final StackTraceElement element = stackTraceElements[i];
          // a "$$YJP$$" frame is merged with the following one, keeping its own line number
          if (getStackElementMethodName(element).startsWith(PlatformInfo.nativeMethodPrefix))
          {
            i++;
            final StackTraceElement e = stackTraceElements[i];
            final StackTraceElement replacement = new StackTraceElement(
              getStackElementClassName(e),
              getStackElementMethodName(e),
              e.getFileName(),
              element.getLineNumber()
            );
            elements.add(replacement);
          }
          else
          {
            elements.add(element);
          }
        }
        // Replaces the stack with the merged frames so the count written below matches them.
        stackTraceElements = (StackTraceElement[])elements.toArray(new StackTraceElement[elements.size()]);
      }

      Packet.writeInt(dos, stackTraceElements.length);
      for (StackTraceElement stackTraceElement : stackTraceElements)
      {
        // Class and method names become "<null>" when absent, while a missing file name is passed
        // on as null through writeStringNullable.
        Packet.writeStringNullable(dos, getStackElementClassName(stackTraceElement));
        Packet.writeStringNullable(dos, getStackElementMethodName(stackTraceElement));
        Packet.writeStringNullable(dos, stackTraceElement.getFileName());
        Packet.writeInt(dos, stackTraceElement.getLineNumber());
      }
    }
  }

  /**
   * Substitutes "<null>" for a missing class name so callers never see null.
   */
  private static String getStackElementClassName(StackTraceElement element)
  {
    if (element == null)
    {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return TextUtil.defaultIfNull(element.getClassName(), "<null>");
  }

  /**
   * Substitutes "<null>" for a missing method name; the native-prefix test above relies on this to
   * call startsWith without a null check.
   */
  private static String getStackElementMethodName(StackTraceElement element)
  {
    if (element == null)
    {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return TextUtil.defaultIfNull(element.getMethodName(), "<null>");
  }

  /**
   * Normalizes the bean result so callers test only for null: an empty array becomes null, and on
   * IBM VMs (Callback.isIBM) the bean is not asked at all and null is returned.
   */
  private static long[] findDeadlockedThreads(ThreadMXBean threadMXBean)
  {
    if (threadMXBean == null)
    {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (Callback.isIBM())
    {
      return null;
    }
    final long[] answer = threadMXBean.findDeadlockedThreads();
    if (answer != null)
    {
      if (answer.length == 0)
      {
        return null;
      }
    }
    return answer;
  }

  /**
   * Reflects the last throttled check in fillValues, so it can be up to DEADLOCK_CHECK_PERIOD_MSEC
   * old, and it is false before the first check.
   */
  public static boolean isDeadlock()
  {
    return ourDeadlocksDetected;
  }

  /**
   * Fills the four record arrays for one sample and updates TelemetryValues. extStrIDs and
   * extValues are parallel arrays: each used slot pairs a string ID with an int value. Slots are
   * filled in order: memory pools (two each), clock, optional kernel CPU time, then counter parts.
   * Every MXBean lookup is wrapped so a failing bean leaves its slots at the 0 that run wrote,
   * while the other sections still fill.
   */
  private void fillValues(int[] miscValues, int[] gaugeValues, int[] extStrIDs, int[] extValues, HashMap memPoolInfos,
                          TelemetryCounter[] telemetryCounters)
  {
    if (memPoolInfos == null)
    {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    if (telemetryCounters == null)
    {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    }

    // Shared cursor into the extension arrays; every section appends at extIndex and advances it.
    int extIndex = 0;

    {
      long heapUsedBytes = 0;
      long nonHeapUsedBytes = 0;
      long heapCommittedBytes = 0;
      long nonHeapCommittedBytes = 0;

      List poolMXBeans = null;
      try
      {
        poolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
      }
      catch (Throwable ignore)
      {
      }

      // Cleared on every sample so pools that vanished or whose getters threw are absent from the
      // maps rather than stale.
      TelemetryValues.ourHeapMemoryPoolName2UsedBytes.clear();
      TelemetryValues.ourNonHeapMemoryPoolName2UsedBytes.clear();

      if (poolMXBeans != null)
      {
        for (final Iterator it = poolMXBeans.iterator(); it.hasNext();)
        {
          final MemoryPoolMXBean pool = (MemoryPoolMXBean)it.next();
          String poolName;
          boolean isHeap;
          MemoryUsage memoryUsage;
          try
          {
            poolName = pool.getName();
            isHeap = pool.getType() == MemoryType.HEAP;
            memoryUsage = pool.getUsage();
          }
          catch (Throwable th)
          {
            // A pool whose getters throw gets no slots and adds nothing to the heap or non-heap
            // totals.
            continue;
          }

          // A pool name seen for the first time gets index = current map size, which is 0, 1, 2…
          // in discovery order. Its name, type and the pool count are then published. For example,
          // the third new pool gets index 2 and sets the count to "3". The map survives across
          // samples, so the index never changes afterwards.
          MemPoolInfo poolInfo = (MemPoolInfo)memPoolInfos.get(poolName);
          if (poolInfo == null)
          {
            final int poolIndex = memPoolInfos.size();

            Callback.setProperty(PlatformInfo.memPoolNamePrefix + poolIndex, poolName);
            Callback.setProperty(PlatformInfo.memPoolTypePrefix + poolIndex, isHeap ? "heap" : "non-heap");
            Callback.setProperty(PlatformInfo.memPoolCountKey, Integer.toString(poolIndex + 1));

            poolInfo = new MemPoolInfo(poolIndex);
            memPoolInfos.put(poolName, poolInfo);
          }

          TelemetryValues.ourProcessMemoryUsed = Math.max(Callback.getProcessPhysicalMemoryUsage(), 0);

          extStrIDs[extIndex] = poolInfo.myTeleUsedStrID;
          // Negative usage is clamped to 0 before it is summed and stored.
          long used = Math.max(memoryUsage.getUsed(), 0);
          if (isHeap)
          {
            heapUsedBytes += used;
            TelemetryValues.ourHeapMemoryPoolName2UsedBytes.put(poolName, used);
          }
          else
          {
            nonHeapUsedBytes += used;
            TelemetryValues.ourNonHeapMemoryPoolName2UsedBytes.put(poolName, used);
          }
          // Integer division to KB: 1,572,864 used bytes become 1536.
          extValues[extIndex] = bytesToKB(used);
          extIndex++;

          extStrIDs[extIndex] = poolInfo.myTeleCommittedStrID;
          long committed = Math.max(memoryUsage.getCommitted(), 0);
          if (isHeap)
          {
            heapCommittedBytes += committed;
          }
          else
          {
            nonHeapCommittedBytes += committed;
          }
          extValues[extIndex] = bytesToKB(committed);
          extIndex++;

          // Init and max can be -1 when undefined. bytesToKB passes -1 through instead of dividing
          // it to 0, and the value is stored by the record index resolved once in MemPoolInfo.
          Callback.setPropertyByRecordIndex(poolInfo.myTelecInitPropertyRecordIndex, bytesToKB(memoryUsage.getInit()));
          Callback.setPropertyByRecordIndex(poolInfo.myTelecMaxPropertyRecordIndex, bytesToKB(memoryUsage.getMax()));
        }
      }

      MemoryMXBean memoryMXBean = null;
      try
      {
        memoryMXBean = ManagementFactory.getMemoryMXBean();
      }
      catch (Throwable ignore)
      {
      }

      MemoryUsage totalHeapMemoryUsage;
      try
      {
        totalHeapMemoryUsage = memoryMXBean != null ? memoryMXBean.getHeapMemoryUsage() : null;
      }
      catch (Throwable th)
      {
        totalHeapMemoryUsage = null;
      }
      if (totalHeapMemoryUsage != null)
      {
        // Takes the larger of the bean total and the pool sum, so the gauge never falls below the
        // per-pool sum. Max is only updated when the bean answers; otherwise the previous
        // TelemetryValues max is kept.
        TelemetryValues.ourHeapMemoryUsed = Math.max(totalHeapMemoryUsage.getUsed(), heapUsedBytes);
        TelemetryValues.ourHeapMemoryCommitted = Math.max(totalHeapMemoryUsage.getCommitted(), heapCommittedBytes);
        TelemetryValues.ourHeapMemoryMax = totalHeapMemoryUsage.getMax();
      }
      else
      {
        TelemetryValues.ourHeapMemoryUsed = heapUsedBytes;
        TelemetryValues.ourHeapMemoryCommitted = heapCommittedBytes;
      }
      gaugeValues[TELE_GAUGE_HEAP_USED_KB] = bytesToKB(TelemetryValues.ourHeapMemoryUsed);
      gaugeValues[TELE_GAUGE_HEAP_COMMITTED_KB] = bytesToKB(TelemetryValues.ourHeapMemoryCommitted);
      miscValues[TELE_MISC_HEAP_MAX_KB] = bytesToKB(TelemetryValues.ourHeapMemoryMax);

      MemoryUsage totalNonHeapMemoryUsage;
      try
      {
        totalNonHeapMemoryUsage = memoryMXBean != null ? memoryMXBean.getNonHeapMemoryUsage() : null;
      }
      catch (Throwable th)
      {
        totalNonHeapMemoryUsage = null;
      }
      if (totalNonHeapMemoryUsage != null)
      {
        // Same rule as for heap: the larger of the bean total and the non-heap pool sum wins, and
        // max keeps its previous value when the bean is unavailable.
        TelemetryValues.ourNonHeapMemoryUsed = Math.max(totalNonHeapMemoryUsage.getUsed(), nonHeapUsedBytes);
        TelemetryValues.ourNonHeapMemoryCommitted = Math.max(totalNonHeapMemoryUsage.getCommitted(), nonHeapCommittedBytes);
        TelemetryValues.ourNonHeapMemoryMax = totalNonHeapMemoryUsage.getMax();
      }
      else
      {
        TelemetryValues.ourNonHeapMemoryUsed = nonHeapUsedBytes;
        TelemetryValues.ourNonHeapMemoryCommitted = nonHeapCommittedBytes;
      }
      gaugeValues[TELE_GAUGE_NONHEAP_USED_KB] = bytesToKB(TelemetryValues.ourNonHeapMemoryUsed);
      gaugeValues[TELE_GAUGE_NONHEAP_COMMITTED_KB] = bytesToKB(TelemetryValues.ourNonHeapMemoryCommitted);
      miscValues[TELE_MISC_NON_HEAP_MAX_KB] = bytesToKB(TelemetryValues.ourNonHeapMemoryMax);
    }

    {
      ClassLoadingMXBean classLoadingMXBean = null;
      try
      {
        classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
      }
      catch (Throwable ignore)
      {
      }

      if (classLoadingMXBean != null)
      {
        gaugeValues[TELE_GAUGE_LOADED_CLASS_COUNT] = classLoadingMXBean.getLoadedClassCount();
        // The unloaded count is a long and is narrowed to int to fit the record slot.
        miscValues[TELE_MISC_UNLOADED_CLASS_COUNT] = (int)classLoadingMXBean.getUnloadedClassCount();
      }
    }

    {
      ThreadMXBean threadMXBean = null;
      try
      {
        threadMXBean = ManagementFactory.getThreadMXBean();
      }
      catch (Throwable ignore)
      {
      }

      if (threadMXBean != null)
      {
        gaugeValues[TELE_GAUGE_LIVE_THREAD_COUNT] = threadMXBean.getThreadCount();
        gaugeValues[TELE_GAUGE_DAEMON_THREAD_COUNT] = threadMXBean.getDaemonThreadCount();
        miscValues[TELE_MISC_PEAK_THREAD_COUNT] = threadMXBean.getPeakThreadCount();
        // The total started count is a long narrowed to int like the other record values.
        miscValues[TELE_MISC_CREATED_THREAD_COUNT] = (int)threadMXBean.getTotalStartedThreadCount();

        final long nowUptimeMs = Callback.getUptimeMs();
        // Throttles the comparatively costly deadlock scan. For example, with checks starting from
        // 0, the first runs at an uptime above 5000 ms and the next only once more than 5000 ms
        // have passed since it.
        if (nowUptimeMs - myLastDeadlockCheckUptimeMs > DEADLOCK_CHECK_PERIOD_MSEC)
        {
          myLastDeadlockCheckUptimeMs = nowUptimeMs;
          ourDeadlocksDetected = findDeadlockedThreads(threadMXBean) != null;
        }
        // Written on every sample from the cached flag, so the record always carries the last
        // known deadlock state.
        miscValues[TELE_MISC_DEADLOCK_COUNT] = isDeadlock() ? 1 : 0;
      }
    }

    {
      List gcMXBeans = null;
      try
      {
        gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
      }
      catch (Throwable ignore)
      {
      }

      if (gcMXBeans != null)
      {
        int youngGCCount = 0;
        int oldGCCount = 0;
        int totalCollectionTime = 0;
        for (final Iterator it = gcMXBeans.iterator(); it.hasNext();)
        {
          final GarbageCollectorMXBean garbageCollectorMXBean = (GarbageCollectorMXBean)it.next();
          final String collectorName = garbageCollectorMXBean.getName();

          // Counts and times of -1 (undefined) are clamped to 0 so they do not reduce the sums.
          final int gcCount = Math.max(0, (int)garbageCollectorMXBean.getCollectionCount());
          final long collectionTime = Math.max(0, garbageCollectorMXBean.getCollectionTime());

          // Collectors are matched by name. A new name is appended and published as a property, so
          // its position stays fixed for later samples.
          int collectorIndex = myCollectorNames.indexOf(collectorName);
          if (collectorIndex == -1)
          {
            collectorIndex = myCollectorNames.size();

            myCollectorNames.add(collectorName);
            Callback.setProperty(PlatformInfo.collectorNamePrefix + (collectorIndex + 1), collectorName);
          }

          // For example, collectors seen as A, B, C: A's count goes to young, B's to old, and C
          // contributes only to total collection time.
          if (collectorIndex == 0)
          {
            youngGCCount += gcCount;
          }
          else if (collectorIndex == 1)
          {
            oldGCCount += gcCount;
          }
          totalCollectionTime += collectionTime;
        }
        gaugeValues[TELE_GAUGE_YOUNG_GC_COLLECTION_COUNT] = youngGCCount;
        gaugeValues[TELE_GAUGE_OLD_GC_COLLECTION_COUNT] = oldGCCount;
        gaugeValues[TELE_GAUGE_GC_TOTAL_COLLECTION_TIME] = totalCollectionTime;
      }
    }

    // Processor count is read once; after it becomes positive this block is skipped on every later
    // sample.
    if (ourProcessorCount <= 0)
    {
      OperatingSystemMXBean operatingSystemMXBean = null;
      try
      {
        operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
      }
      catch (Throwable ignore)
      {
      }

      if (operatingSystemMXBean != null)
      {
        ourProcessorCount = operatingSystemMXBean.getAvailableProcessors();

        // The key is registered through setProperty with a null value and its record index
        // resolved, so the numeric count can be stored by index.
        final int recordIndex = Callback.findPropertyRecordIndex(Callback.setProperty("tele.processor_count", null));
        Callback.setPropertyByRecordIndex(recordIndex, ourProcessorCount);
      }
    }

    {
      if (myTeleExtClockStrID == 0)
      {
        myTeleExtClockStrID = Callback.getStrID("tele.clock_sec");
      }
      extStrIDs[extIndex] = myTeleExtClockStrID;
      // Wall-clock seconds narrowed to int, so consumers can line up uptime-based records with
      // real time.
      extValues[extIndex] = (int)(System.currentTimeMillis() / PlatformInfo.millisPerSecond);
      extIndex++;
    }

    {
      // The boolean-argument CPU time is recorded under the kernel CPU-time ID. When it is <= 0 no
      // slot is used and later slots shift down by one.
      final long cpuTimeNs = Callback.getProcessCPUTimeNs(true);
      if (cpuTimeNs > 0)
      {
        if (myTeleExtCPUTimeKernelStrID == 0)
        {
          myTeleExtCPUTimeKernelStrID = Callback.getStrID("tele.cpu_time_kernel_ms");
        }
        extStrIDs[extIndex] = myTeleExtCPUTimeKernelStrID;
        extValues[extIndex] = (int)(cpuTimeNs / PlatformInfo.nanosPerMilli);
        extIndex++;
      }
    }

    {
      // The previous CPU time is captured before the update so the percent below covers exactly
      // one sampling interval.
      final int prevCPUTimeMs = TelemetryValues.ourCPUTimeMs;
      final long cpuTimeNs = Callback.getProcessCPUTimeNs();
      // When CPU time is unavailable (<= 0), ourCPUTimeMs keeps its previous value and the gauge
      // stays 0, so the computed percent is 0.
      if (cpuTimeNs > 0)
      {
        TelemetryValues.ourCPUTimeMs = (int)(cpuTimeNs / PlatformInfo.nanosPerMilli);
        gaugeValues[TELE_GAUGE_CPU_TIME] = TelemetryValues.ourCPUTimeMs;
      }

      for (int counterIndex = 0; counterIndex < telemetryCounters.length; counterIndex++)
      {
        final TelemetryCounter telemetryCounter = telemetryCounters[counterIndex];

        // Whether min/max are reset is decided per counter in readValues.
        final HashMap counterValues = telemetryCounter.readValues();
        for (final Iterator fieldScanner = counterValues.entrySet().iterator(); fieldScanner.hasNext();)
        {
          final Map.Entry fieldValueEntry = (Map.Entry)fieldScanner.next();
          final String fieldName = (String)fieldValueEntry.getKey();
          final long fieldValue = ((Long)fieldValueEntry.getValue()).longValue();

          // Each long is split into two int slots, and a half equal to zero takes no slot. For
          // example, 5,000,000,000 (0x12A05F200) gives low part 705,032,704 and high part 1; a
          // value below 2^31 uses only the low slot.
          final int valueLowPart = lowPart(fieldValue);
          if (valueLowPart != 0)
          {
            extStrIDs[extIndex] = telemetryCounter.getLowPartStrID(fieldName);
            extValues[extIndex] = valueLowPart;
            extIndex++;
          }

          final int valueHighPart = highPart(fieldValue);
          if (valueHighPart != 0)
          {
            extStrIDs[extIndex] = telemetryCounter.getHighPartStrID(fieldName);
            extValues[extIndex] = valueHighPart;
            extIndex++;
          }
        }
      }

      final long nowUptimeMs = Callback.getUptimeMs();
      // Percent is the CPU-time delta divided by processors and elapsed uptime. For example, CPU
      // time 1000→1800 ms, 4 processors and 1000 ms elapsed give 800 / 4 / 1000 × 100 = 20.
      TelemetryValues.ourCPUUsagePercent = (int)((double)(TelemetryValues.ourCPUTimeMs - prevCPUTimeMs) / Math.max(ourProcessorCount, 1) / (nowUptimeMs - myLastUptimeMsForCPUUsagePercent) * 100.0);
      myLastUptimeMsForCPUUsagePercent = nowUptimeMs;
    }

    // TelemetryValues are copied from the filled arrays at the end, so triggers read this sample's
    // values. ourOnceUpdated marks that a full fill has completed at least once.
    TelemetryValues.ourDaemonThreadCount = gaugeValues[TELE_GAUGE_DAEMON_THREAD_COUNT];
    TelemetryValues.ourGCTotalCollectionTimeMs = gaugeValues[TELE_GAUGE_GC_TOTAL_COLLECTION_TIME];
    TelemetryValues.ourGCTotalCollectionCount = gaugeValues[TELE_GAUGE_YOUNG_GC_COLLECTION_COUNT] + gaugeValues[TELE_GAUGE_OLD_GC_COLLECTION_COUNT];
    TelemetryValues.ourLiveThreadCount = gaugeValues[TELE_GAUGE_LIVE_THREAD_COUNT];
    TelemetryValues.ourPeakThreadCount = miscValues[TELE_MISC_PEAK_THREAD_COUNT];
    TelemetryValues.ourCreatedThreadCount = miscValues[TELE_MISC_CREATED_THREAD_COUNT];
    TelemetryValues.ourLoadedClassCount = gaugeValues[TELE_GAUGE_LOADED_CLASS_COUNT];
    TelemetryValues.ourUnloadedClassCount = miscValues[TELE_MISC_UNLOADED_CLASS_COUNT];
    TelemetryValues.ourOnceUpdated = true;
  }

  /**
   * Keeps -1 as an "undefined" marker; every other value is divided by 1024 and narrowed to int.
   */
  private static int bytesToKB(final long bytes)
  {
    return bytes != -1 ? (int)(bytes / 1024) : -1;
  }

  /**
   * Publishes VM start time, boot class path and input arguments, corrects uptime for attached
   * agents, and then samples forever. If the period is <= 0 it returns after setup without
   * sampling.
   */
  @Override
  public void run()
  {
    Core.ourCanAccessMBeans = true;

    if (myEnableOOMEDumper)
    {
      OOMEDumper.enable();
    }

    try
    {
      final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

      final StringBuilder inputArguments = new StringBuilder();
      // Input arguments are joined with newline separators into a single property value.
      for (String arg : runtimeMXBean.getInputArguments())
      {
        TextUtil.appendSeparated(inputArguments, arg, '\n');
      }

      if (runtimeMXBean.isBootClassPathSupported())
      {
        Callback.setProperty(PlatformInfo.bootClassPathKey, runtimeMXBean.getBootClassPath());
      }

      Core.ourStartTimeMs = runtimeMXBean.getStartTime();

      Callback.setProperty(PlatformInfo.vmStartTimeKey, Long.toString(Core.ourStartTimeMs));
      Callback.setProperty(PlatformInfo.inputArgumentsKey, inputArguments.toString());
    }
    catch (Throwable ignored)
    {
    }

    // For an attached agent, uptime is corrected to the RuntimeMXBean uptime, which is measured
    // from JVM start.
    if ((Callback.getCapabilities() & Agent.CAPABILITY_ATTACHED_AGENT) != 0)
    {
      try
      {
        final long externalUptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
        Callback.correctUptimeMs(externalUptimeMs);
      }
      catch (final Throwable ignore)
      {
      }
    }

    final int telemetryPeriodMs = Callback.getTelemetryPeriodMs();
    if (telemetryPeriodMs <= 0)
    {
      return;
    }

    // Counters are discovered only once here, so the counter set and its IDs are fixed for the
    // life of the loop.
    final TelemetryCounter[] telemetryCounters = getTelemetryCounters();

    int counterSlotCount = 0;
    // Each counter field can need two slots (low and high part). These are added to 128 slots
    // shared by memory pools (two each), the clock and kernel CPU time. Calling
    // getValuesAndResetMinMax(true) here also resets the counters' min/max.
    for (int i = 0; i < telemetryCounters.length; i++)
    {
      counterSlotCount += telemetryCounters[i].myCounter.getValuesAndResetMinMax(true).size() * 2;
    }

    final int[] miscValues = new int[7];
    final int[] gaugeValues = new int[12];
    final int[] extStrIDs = new int[128 + counterSlotCount];
    final int[] extValues = new int[extStrIDs.length];

    // Pool name to MemPoolInfo map, kept across samples so pool indexes and string IDs are
    // assigned once.
    final HashMap memPoolInfos = new HashMap();

    // Listener-keyed state for action sequences paused by a sleep or wait. Being weak, an entry
    // disappears if its listener is otherwise unreachable.
    final WeakHashMap triggerHandling = new WeakHashMap();

    for (;;)
    {
      final long startUptimeMS = Callback.getUptimeMs();

      // The arrays are reused and zeroed every sample, so a section that fails or is skipped
      // reports 0 rather than the previous value.
      Arrays.fill(miscValues, 0);
      Arrays.fill(gaugeValues, 0);
      Arrays.fill(extStrIDs, 0);
      Arrays.fill(extValues, 0);

      // Any Throwable is printed and the partly filled arrays are still stored, so one failing
      // section does not drop the whole record.
      try
      {
        fillValues(miscValues, gaugeValues, extStrIDs, extValues, memPoolInfos, telemetryCounters);
      }
      catch (Throwable th)
      {
        th.printStackTrace();
      }

      Callback.storeTelemetryRecord(miscValues, gaugeValues, extStrIDs, extValues);

      handleTriggers(triggerHandling, ourProcessorCount);

      // Only the rest of the period is slept, so samples start about one period apart. When a
      // sample takes longer than the period, the next starts at once.
      final long durationMS = Callback.getUptimeMs() - startUptimeMS;
      final long sleepMS = telemetryPeriodMs - durationMS;
      if (sleepMS > 0)
      {
        Util.sleep(sleepMS);
      }
    }
  }

  /**
   * For each listener: when a pending WaitingActions exists, the listener resumes once the
   * deadline passes or, for a wait-for-event, once the event is reported finished. Otherwise
   * shouldTrigger is evaluated against the latest TelemetryValues. Actions then run from the
   * resume index until a sleep or wait action stores a new resume point. onActionsCompleted fires
   * only when no pending entry is left. Checks happen once per sample, so timing granularity is
   * the telemetry period.
   */
  private void handleTriggers(WeakHashMap triggerHandling, int processorCount)
  {
    if (triggerHandling == null)
    {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (final Iterator it = Core.getListeners().iterator(); it.hasNext();)
    {
      final EventListener listener = (EventListener)it.next();
      final long uptimeMs = Callback.getUptimeMs();

      boolean triggered;
      int actionIndex;
      final WaitingActions waitingActions = (WaitingActions)triggerHandling.get(listener);
      if (waitingActions != null)
      {
        // Before the deadline, a plain sleep keeps waiting, while a wait-for-event asks the
        // listener whether the event is over. Listener types without isEventFinished count as
        // finished at once.
        if (uptimeMs < waitingActions.myWaitEndUptimeMs)
        {
          if (!waitingActions.myWaitForEventToFinish)
          {
            continue;
          }

          boolean eventFinished;

          if (listener instanceof CPUUsageListener)
          {
            final CPUUsageListener trigger = (CPUUsageListener)listener;
            eventFinished = trigger.isEventFinished(uptimeMs, TelemetryValues.ourCPUTimeMs, processorCount);
          }
          else if (listener instanceof HeapMemoryUsageListener)
          {
            final HeapMemoryUsageListener trigger = (HeapMemoryUsageListener)listener;
            eventFinished = trigger.isEventFinished(TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
          }
          else if (listener instanceof NonHeapMemoryUsageListener)
          {
            final NonHeapMemoryUsageListener trigger = (NonHeapMemoryUsageListener)listener;
            eventFinished = trigger.isEventFinished(TelemetryValues.ourNonHeapMemoryUsed, TelemetryValues.ourNonHeapMemoryMax);
          }
          else
          {
            eventFinished = true;
          }

          if (!eventFinished)
          {
            continue;
          }
        }

        // The entry is removed before resuming; it is put back only if another sleep or wait
        // follows.
        triggerHandling.remove(listener);
        actionIndex = waitingActions.myNextActionIndex;
      }
      else
      {
        if (listener instanceof CPUUsageListener)
        {
          final CPUUsageListener trigger = (CPUUsageListener)listener;
          triggered = trigger.shouldTrigger(uptimeMs, TelemetryValues.ourCPUTimeMs, processorCount);
        }
        else if (listener instanceof HeapMemoryUsageListener)
        {
          final HeapMemoryUsageListener trigger = (HeapMemoryUsageListener)listener;
          triggered = trigger.shouldTrigger(uptimeMs, TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
        }
        else if (listener instanceof NonHeapMemoryUsageListener)
        {
          final NonHeapMemoryUsageListener trigger = (NonHeapMemoryUsageListener)listener;
          triggered = trigger.shouldTrigger(uptimeMs, TelemetryValues.ourNonHeapMemoryUsed, TelemetryValues.ourNonHeapMemoryMax);
        }
        else if (listener instanceof TimerListener)
        {
          final TimerListener timerListener = (TimerListener)listener;
          triggered = timerListener.shouldTrigger(uptimeMs);
        }
        else if (listener instanceof JVMExitListener || listener instanceof JVMStartListener || listener instanceof MethodListener)
        {
          triggered = false;
        }
        else
        {
          throw new UnexpectedValueException(listener);
        }

        if (!triggered)
        {
          continue;
        }

        actionIndex = 0;
      }

      final ArrayList actions = listener.getActions();
      // The action list is copied to an array so the loop works on a snapshot.
      final Action[] actionsArr = (Action[])actions.toArray(new Action[actions.size()]);

      for (int i = actionIndex; i < actionsArr.length; i++)
      {
        final Action action = actionsArr[i];
        if (action instanceof SleepAction)
        {
          final SleepAction sleepAction = (SleepAction)action;
          // For example, actions [A, Sleep 10 s, B]: A runs and (next = 2, end = now + 10000,
          // no-event) is stored. On the first sample after 10 s, B runs from index 2 and
          // onActionsCompleted fires.
          triggerHandling.put(listener, new WaitingActions(i + 1, Callback.getUptimeMs() + sleepAction.myDuration.getMilliseconds(), false));
          break;
        }
        else if (action instanceof WaitForEventToFinishAction)
        {
          final WaitForEventToFinishAction waitForEventToFinishAction = (WaitForEventToFinishAction)action;
          // A maxTimeToWait of <= 0 means no deadline (Long.MAX_VALUE), so the wait ends only when
          // the listener reports the event finished.
          triggerHandling.put(listener, new WaitingActions(i + 1, waitForEventToFinishAction.myMaxTimeToWait.getMilliseconds() <= 0 ? Long.MAX_VALUE : Callback.getUptimeMs() + waitForEventToFinishAction.myMaxTimeToWait.getMilliseconds(), true));
          break;
        }
        else
        {
          // Actions run here have no method context, so every context argument is null.
          Action.performSafe(action, null, null, null, null, null, null, null, null);
        }
      }
      if (!triggerHandling.containsKey(listener))
      {
        listener.onActionsCompleted();
      }
    }
  }

  /**
   * Gathers probe class names for each activity mode and loads each through the system class
   * loader. Every non-null static Counter field becomes a counter, plus the basic counter and the
   * GC pause counter when one is set up. Keying by Counter instance means one counter reachable
   * from several fields or modes is registered once, with the last class name seen. Each counter
   * field gets a 1-based index, published as "tele.counter.id.N" with its lo/hi string IDs.
   */
  private static TelemetryCounter[] getTelemetryCounters()
  {
    final ArrayList probeClasses = new ArrayList();
    final int[] ALL_PROBE_ACTIVITY_MODES = ProbeActivityMode.ALL;
    for (int i = 0; i < ALL_PROBE_ACTIVITY_MODES.length; i++)
    {
      final int probeActivityMode = ALL_PROBE_ACTIVITY_MODES[i];
      Collections.addAll(probeClasses, Callback.getProbes(probeActivityMode));
    }

    final HashMap counter2Class = new HashMap();
    for (final Iterator it = probeClasses.iterator(); it.hasNext();)
    {
      final String probeClassName = (String)it.next();

      final Class probeClass;
      try
      {
        probeClass = ClassLoader.getSystemClassLoader().loadClass(probeClassName);
      }
      catch (Exception e)
      {
        // Classes that fail to load are skipped, and their counters are not recorded.
        continue;
      }

      final Field[] declaredFields = probeClass.getDeclaredFields();
      for (int j = 0; j < declaredFields.length; j++)
      {
        final Field field = declaredFields[j];
        field.setAccessible(true);

        if (Counter.class.isAssignableFrom(field.getType()))
        {
          final Counter counter;
          try
          {
            counter = (Counter)field.get(null);
          }
          catch (IllegalAccessException e)
          {
            continue;
          }
          if (counter != null)
          {
            counter2Class.put(counter, probeClassName);
          }
        }
      }
    }

    // Not a probe. FAKE_CLASS_NAME makes readValues always reset min/max for it.
    counter2Class.put(new BasicTelemetryCounter(), BasicTelemetryCounter.FAKE_CLASS_NAME);

    final GCPauseCounter gcPauseCounter = GCPauseCounter.setupGCDurationCounter();
    if (gcPauseCounter != null)
    {
      counter2Class.put(gcPauseCounter, BasicTelemetryCounter.FAKE_CLASS_NAME);
    }

    // Numbering follows HashMap iteration order, not discovery order. It stays fixed for the run
    // because it is computed only once.
    int fieldIndex = 1;
    final ArrayList telemetryCountersList = new ArrayList();
    for (final Iterator it = counter2Class.entrySet().iterator(); it.hasNext();)
    {
      final Map.Entry entry = (Map.Entry)it.next();
      final Counter counter = (Counter)entry.getKey();
      final String probeClass = (String)entry.getValue();

      // Field names are learned by reading the values, which also resets min/max.
      final Set fieldNames = counter.getValuesAndResetMinMax(true).keySet();

      final HashMap lowPartIDs = new HashMap();
      final HashMap highPartIDs = new HashMap();

      for (final Iterator jt = fieldNames.iterator(); jt.hasNext();)
      {
        final String fieldName = (String)jt.next();

        final String counterID = serializeCounter(counter.getName(), counter.getType(), fieldName);
        Callback.setProperty("tele.counter.id." + fieldIndex, counterID);

        lowPartIDs.put(fieldName, Callback.getStrID("tele.counter.value.lo." + fieldIndex));
        highPartIDs.put(fieldName, Callback.getStrID("tele.counter.value.hi." + fieldIndex));

        fieldIndex++;
      }
      telemetryCountersList.add(new TelemetryCounter(lowPartIDs, highPartIDs, counter, probeClass));
    }

    // Total number of counter fields published, equal to the last index assigned.
    Callback.setProperty("tele.counter.count", String.valueOf(fieldIndex - 1));

    return (TelemetryCounter[])telemetryCountersList.toArray(new TelemetryCounter[telemetryCountersList.size()]);
  }

  /**
   * For example, ("Basic Telemetry", "basic_telemetry", "total_objects_created") gives "name=Basic
   * Telemetry;type=basic_telemetry;field=total_objects_created;".
   */
  private static String serializeCounter(String counterName, String counterType, String fieldName)
  {
    return "name=" + counterName + ";type=" + counterType + ";field=" + fieldName + ";";
  }

  private static int lowPart(long value)
  {
    return (int)value;
  }

  private static int highPart(long value)
  {
    // Arithmetic shift keeps the sign, so a negative value has high part -1 or less.
    return (int)(value >> 32);
  }

  /**
   * Resume point for a listener's paused action sequence: the index of the next action and the
   * uptime deadline, plus whether the wait ends early when the event finishes.
   */
  private final static class WaitingActions
  {
    private final boolean myWaitForEventToFinish;
    final int myNextActionIndex;
    final long myWaitEndUptimeMs;

    public WaitingActions(int nextActionIndex, long waitEndUptimeMs, boolean waitForEventToFinish)
    {
      myNextActionIndex = nextActionIndex;
      myWaitEndUptimeMs = waitEndUptimeMs;
      myWaitForEventToFinish = waitForEventToFinish;
    }
  }

  /**
   * IDs and property record indexes for one pool, resolved once when the pool is first seen and
   * reused on every sample.
   */
  private final static class MemPoolInfo
  {
    final int myTeleUsedStrID;
    final int myTeleCommittedStrID;
    final int myTelecInitPropertyRecordIndex;
    final int myTelecMaxPropertyRecordIndex;

    public MemPoolInfo(final int poolIndex)
    {
      myTeleUsedStrID = Callback.getStrID("tele.mem.pool.used." + poolIndex);
      myTeleCommittedStrID = Callback.getStrID("tele.mem.pool.committed." + poolIndex);
      myTelecInitPropertyRecordIndex = Callback.findPropertyRecordIndex(Callback.setProperty(PlatformInfo.memPoolInitPrefix + poolIndex, null));
      myTelecMaxPropertyRecordIndex = Callback.findPropertyRecordIndex(Callback.setProperty(PlatformInfo.memPoolMaxPrefix + poolIndex, null));
    }
  }

  /**
   * Pairs a Counter with per-field lo/hi string IDs and the probe class that owns it.
   */
  private final static class TelemetryCounter
  {
    private final Counter myCounter;
    private final HashMap myLowPartStrIDs;
    private final HashMap myHighPartStrIDs;
    final String myProbeClass;

    public TelemetryCounter(HashMap lowPartIDs, HashMap highPartIDs, Counter counter, String probeClass)
    {
      myLowPartStrIDs = lowPartIDs;
      myHighPartStrIDs = highPartIDs;
      myCounter = counter;
      myProbeClass = probeClass;
    }

    public HashMap readValues()
    {
      // Probe counters reset min/max only while their probe is on; counters tagged FAKE_CLASS_NAME
      // always reset.
      final boolean resetMinMax = myProbeClass.equals(BasicTelemetryCounter.FAKE_CLASS_NAME) ? true : Callback.isProbeOn(myProbeClass);
      return myCounter.getValuesAndResetMinMax(resetMinMax);
    }

    public int getLowPartStrID(String fieldName)
    {
      // The field name must be one seen at discovery; an unknown name makes the lookup null and
      // the unboxing throws NullPointerException.
      return ((Integer)myLowPartStrIDs.get(fieldName)).intValue();
    }

    public int getHighPartStrID(String fieldName)
    {
      return ((Integer)myHighPartStrIDs.get(fieldName)).intValue();
    }
  }

  /**
   * Pseudo-counter exposing a single field, the total objects created from Callback. It ignores
   * the reset flag.
   */
  private final static class BasicTelemetryCounter extends Counter
  {
    static final String FAKE_CLASS_NAME = "_not_a_probe_class";

    public BasicTelemetryCounter()
    {
      super("Basic Telemetry");
    }

    @Override
    public String getType()
    {
      return "basic_telemetry";
    }

    @Override
    public HashMap getValuesAndResetMinMax(final boolean reset)
    {
      final HashMap values = new HashMap();
      values.put("total_objects_created", Callback.getTotalObjectsCreated());
      return values;
    }
  }
}

/*
 * Runs a daemon background loop that, once per telemetry period, samples JVM management beans and
 * the static Counter fields of probe classes, then hands the values to Callback as one telemetry
 * record. The beans cover memory pools, heap and non-heap totals, class loading, threads, garbage
 * collectors, processors and CPU time. fillValues writes into four int arrays that run allocates
 * once and clears before every sample: the fixed slots use TelemetryRecord indexes, while the
 * extension pair of string IDs and values is filled in sequence. The sampled figures are also
 * copied into static TelemetryValues fields, which handleTriggers then reads to decide whether
 * CPU, memory and timer listeners fire, and to run their actions, resuming sleeps and waits on
 * later samples. A separate static entry point writes a full thread dump, with deadlock flags, to
 * a stream through Packet.
 */
package com.alvero.runtime;

import com.alvero.AgentSettings;
import com.alvero.Constants;
import com.alvero.api.ProbeActivityMode;
import com.alvero.api.TelemetryRecord;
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
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The mutable instance fields carry state from one sample to the next and are changed only by
 * fillValues.
 */
public final class TelemetryThread extends Thread {
  private final boolean myEnableOOMEDumper;
  /**
   * Distinct collector names in first-seen order. Positions 0 and 1 select the two GC count
   * gauges, and the list is never cleared, so a collector keeps its slot for the life of the
   * thread.
   */
  private final ArrayList<String> myCollectorNames;
  /**
   * Zero means not yet read; fillValues retries the OS bean on each sample until it yields a
   * count.
   */
  private int myProcessorCount;
  /**
   * Starts at 0, so the first deadlock scan happens only once uptime exceeds 5000 ms.
   */
  private long myLastDeadlockCheckUptimeMs;
  /**
   * Uptime at the previous CPU percent calculation; the first sample divides by the whole uptime
   * since 0.
   */
  private long myLastUptimeMsForCPUUsagePercent;
  /**
   * Public and static so the latest deadlock result can be read without this thread's instance;
   * fillValues refreshes it at most every 5000 ms of uptime.
   */
  public static boolean ourDeadlocksDetected;

  /**
   * String IDs are looked up lazily, with 0 meaning not yet fetched, so a lookup that returns 0 is
   * repeated on each sample.
   */
  private int myTeleExtClockStrID;
  private int myTeleExtCPUTimeKernelStrID;

  /**
   * Daemon status keeps this sampler from holding the JVM open after other threads finish.
   */
  public TelemetryThread(boolean enableOOMEDumper) {
    super("YJPAgent-Telemetry");
    myEnableOOMEDumper = enableOOMEDumper;
    setDaemon(true);
    setPriority(Thread.NORM_PRIORITY);
    myCollectorNames = new ArrayList<String>(2);
  }

  /**
   * Serializes every live thread into dos after a header, the uptime and the thread count. Each
   * thread gets its lock, lock owner, state ordinal, deadlock flag and full stack.
   * Integer.MAX_VALUE asks for unlimited stack depth.
   */
  public static void processGetJVMThreadDumpImpl(DataOutputStream dos) throws IOException {
    if (dos == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE);
    long[] deadlockedThreadIDs = findDeadlockedThreads(threadMXBean);
    // getThreadInfo gives null for a thread that ended between collecting the IDs and reading its
    // info. Nulls are dropped before the count is written, so the count always equals the entries
    // that follow.
    ArrayList<ThreadInfo> list = new ArrayList<ThreadInfo>(threadInfos.length);
    for (ThreadInfo threadInfo : threadInfos) {
      if (threadInfo != null) list.add(threadInfo);
    }
    Packet.writeHeader(dos);
    Packet.writeLong(dos, Callback.getUptimeMs());
    Packet.writeInt(dos, list.size());
    for (ThreadInfo threadInfo : list) {
      long threadId = threadInfo.getThreadId();
      Packet.writeLong(dos, threadId);
      Packet.writeStringNullable(dos, threadInfo.getThreadName());
      Packet.writeStringNullable(dos, threadInfo.getLockName());
      Packet.writeLong(dos, threadInfo.getLockOwnerId());
      Packet.writeInt(dos, threadInfo.getThreadState().ordinal());
      boolean deadlocked = false;
      // deadlockedThreadIDs is null on IBM JVMs or when no deadlock exists, leaving every flag
      // false; otherwise each thread does a linear scan of the array.
      if (deadlockedThreadIDs != null) {
        for (long deadlockedID : deadlockedThreadIDs) {
          if (deadlockedID == threadId) {
            deadlocked = true;
            break;
          }
        }
      }
      Packet.writeBoolean(dos, deadlocked);
      StackTraceElement[] stackTrace = threadInfo.getStackTrace();
      // A frame whose method name starts with NATIVE_METHOD_PREFIX is merged with the frame below
      // it. The result takes class, method and file from the next frame but the line number from
      // the prefixed one, and ++i consumes that next frame so it is not written twice. Frames [P,
      // X, Y] with P prefixed become X's names with P's line, then Y.
      if (stackTrace.length != 0) {
        ArrayList<StackTraceElement> elements = new ArrayList<StackTraceElement>(stackTrace.length);
        for (int i = 0; i < stackTrace.length; i++) {
          StackTraceElement e = stackTrace[i];
          if (e.getMethodName().startsWith(Constants.NATIVE_METHOD_PREFIX)) {
            StackTraceElement orig = stackTrace[++i];
            elements.add(new StackTraceElement(orig.getClassName(), orig.getMethodName(), orig.getFileName(), e.getLineNumber()));
          } else {
            elements.add(e);
          }
        }
        stackTrace = elements.toArray(new StackTraceElement[elements.size()]);
      }
      // The count written is the length after merging, so it matches the number of four-field
      // frame entries that follow.
      Packet.writeInt(dos, stackTrace.length);
      for (StackTraceElement stackTraceElement : stackTrace) {
        Packet.writeStringNullable(dos, stackTraceElement.getClassName());
        Packet.writeStringNullable(dos, stackTraceElement.getMethodName());
        Packet.writeStringNullable(dos, stackTraceElement.getFileName());
        Packet.writeInt(dos, stackTraceElement.getLineNumber());
      }
    }
  }

  /**
   * Returns null rather than an empty array when nothing is deadlocked, so callers need only a
   * null test. IBM JVMs are not asked at all and also yield null.
   */
  private static long[] findDeadlockedThreads(ThreadMXBean threadMXBean) {
    if (threadMXBean == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    if (Callback.isIBM()) return null;

    long[] threads = threadMXBean.findDeadlockedThreads();

    return threads == null || threads.length == 0 ? null : threads;
  }

  public static boolean isDeadlock() {
    return ourDeadlocksDetected;
  }

  /**
   * gaugeValues and miscValues are written at fixed TelemetryRecord indexes, while pos walks the
   * extension arrays as (string ID, value) pairs. Each memory pool takes two pairs, the clock one,
   * kernel time one when positive, and each counter value up to two. The caller must zero the
   * arrays and size the extension arrays; run gives them 128 slots plus two per counter value.
   * infos persists across calls, so each pool keeps its index.
   */
  private void fillValues(int[] miscValues, int[] gaugeValues, int[] extStrIDs, int[] extValues, HashMap<String, MemPoolInfo> infos, TelemetryCounter[] tcs) {
    if (infos == null) throw new IllegalArgumentException("Parameter 5 must not be null");
    if (tcs == null) throw new IllegalArgumentException("Parameter 6 must not be null");
    int pos = 0;

    long heapUsed = 0;
    long nonHeapUsed = 0;
    long heapCommitted = 0;
    long nonHeapCommitted = 0;

    // Each MXBean lookup is wrapped so that a failing bean only leaves its own section unfilled
    // instead of losing the whole sample.
    List<MemoryPoolMXBean> list = null;
    try {
      list = ManagementFactory.getMemoryPoolMXBeans();
    } catch (Throwable ignored) {
    }

    // The per-pool maps are rebuilt from scratch each sample, so a pool that disappears, or whose
    // bean throws, is no longer listed.
    TelemetryValues.ourHeapMemoryPoolName2UsedBytes.clear();
    TelemetryValues.ourNonHeapMemoryPoolName2UsedBytes.clear();

    if (list != null) {
      for (MemoryPoolMXBean bean : list) {
        String name;
        boolean heap;
        MemoryUsage usage;
        try {
          name = bean.getName();
          heap = bean.getType() == MemoryType.HEAP;
          usage = bean.getUsage();
        } catch (Throwable e) {
          continue;
        }
        // A pool seen for the first time gets the next index, equal to the map size, and its name,
        // type and the new pool count are published as properties. With two pools already known, a
        // new one becomes index 2 and mem.pool.count becomes "3".
        MemPoolInfo info = infos.get(name);
        if (info == null) {
          int count = infos.size();
          Callback.setProperty("mem.pool.name." + count, name);
          Callback.setProperty("mem.pool.type." + count, heap ? "heap" : "non-heap");
          Callback.setProperty("mem.pool.count", Integer.toString(count + 1));
          info = new MemPoolInfo(count);
          infos.put(name, info);
        }

        TelemetryValues.ourProcessMemoryUsed = Math.max(Callback.getProcessPhysicalMemoryUsage(), 0L);

        extStrIDs[pos] = info.myTeleUsedStrID;
        // Negative readings are clamped to 0 before summing so they cannot reduce the heap or
        // non-heap totals.
        long bytes = Math.max(usage.getUsed(), 0L);
        if (heap) {
          heapUsed += bytes;
          TelemetryValues.ourHeapMemoryPoolName2UsedBytes.put(name, bytes);
        } else {
          nonHeapUsed += bytes;
          TelemetryValues.ourNonHeapMemoryPoolName2UsedBytes.put(name, bytes);
        }

        extValues[pos++] = bytesToKB(bytes);

        extStrIDs[pos] = info.myTeleCommittedStrID;
        bytes = Math.max(usage.getCommitted(), 0L);
        if (heap) heapCommitted += bytes;
        else nonHeapCommitted += bytes;
        extValues[pos++] = bytesToKB(bytes);

        // Init and max go to property records rather than the extension arrays; getMax can be -1
        // when undefined, which bytesToKB passes through.
        Callback.setPropertyByRecordIndex(info.myTelecInitPropertyRecordIndex, bytesToKB(usage.getInit()));
        Callback.setPropertyByRecordIndex(info.myTelecMaxPropertyRecordIndex, bytesToKB(usage.getMax()));
      }
    }

    MemoryMXBean memoryMXBean = null;
    try {
      memoryMXBean = ManagementFactory.getMemoryMXBean();
    } catch (Throwable ignored) {
    }

    MemoryUsage heapMemoryUsage = null;
    try {
      if (memoryMXBean != null) {
        heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
      }
    } catch (Throwable ignored) {
    }

    // The MemoryMXBean aggregate is used when it is at least as large as the summed pools;
    // otherwise the pool sum wins. Without that bean the max fields keep their previous values.
    if (heapMemoryUsage != null) {
      TelemetryValues.ourHeapMemoryUsed = Math.max(heapMemoryUsage.getUsed(), heapUsed);
      TelemetryValues.ourHeapMemoryCommitted = Math.max(heapMemoryUsage.getCommitted(), heapCommitted);
      TelemetryValues.ourHeapMemoryMax = heapMemoryUsage.getMax();
    } else {
      TelemetryValues.ourHeapMemoryUsed = heapUsed;
      TelemetryValues.ourHeapMemoryCommitted = heapCommitted;
    }

    gaugeValues[TelemetryRecord.TELE_HEAP_MEMORY_USED_KB] = bytesToKB(TelemetryValues.ourHeapMemoryUsed);
    gaugeValues[TelemetryRecord.TELE_HEAP_MEMORY_COMMITTED_KB] = bytesToKB(TelemetryValues.ourHeapMemoryCommitted);
    miscValues[TelemetryRecord.TELEC_HEAP_MEMORY_MAX_KB_PROP_INDEX] = bytesToKB(TelemetryValues.ourHeapMemoryMax);

    MemoryUsage nonHeapMemoryUsage = null;
    try {
      if (memoryMXBean != null) {
        nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
      }
    } catch (Throwable ignored) {
    }

    if (nonHeapMemoryUsage != null) {
      TelemetryValues.ourNonHeapMemoryUsed = Math.max(nonHeapMemoryUsage.getUsed(), nonHeapUsed);
      TelemetryValues.ourNonHeapMemoryCommitted = Math.max(nonHeapMemoryUsage.getCommitted(), nonHeapCommitted);
      TelemetryValues.ourNonHeapMemoryMax = nonHeapMemoryUsage.getMax();
    } else {
      TelemetryValues.ourNonHeapMemoryUsed = nonHeapUsed;
      TelemetryValues.ourNonHeapMemoryCommitted = nonHeapCommitted;
    }

    gaugeValues[TelemetryRecord.TELE_NON_HEAP_MEMORY_USED_KB] = bytesToKB(TelemetryValues.ourNonHeapMemoryUsed);
    gaugeValues[TelemetryRecord.TELE_NON_HEAP_MEMORY_COMMITTED_KB] = bytesToKB(TelemetryValues.ourNonHeapMemoryCommitted);
    miscValues[TelemetryRecord.TELEC_NON_HEAP_MEMORY_MAX_KB_PROP_INDEX] = bytesToKB(TelemetryValues.ourNonHeapMemoryMax);

    ClassLoadingMXBean loader = null;
    try {
      loader = ManagementFactory.getClassLoadingMXBean();
    } catch (Throwable ignored) {
    }
    if (loader != null) {
      gaugeValues[TelemetryRecord.TELE_LOADED_CLASS_COUNT] = loader.getLoadedClassCount();
      miscValues[TelemetryRecord.TELEC_UNLOADED_CLASS_COUNT_PROP_INDEX] = (int) loader.getUnloadedClassCount();
    }

    ThreadMXBean threadMXBean = null;
    try {
      threadMXBean = ManagementFactory.getThreadMXBean();
    } catch (Throwable ignored) {
    }
    if (threadMXBean != null) {
      gaugeValues[TelemetryRecord.TELE_LIVE_THREAD_COUNT] = threadMXBean.getThreadCount();
      gaugeValues[TelemetryRecord.TELE_DAEMON_THREAD_COUNT] = threadMXBean.getDaemonThreadCount();
      miscValues[TelemetryRecord.TELEC_PEAK_THREAD_COUNT_PROP_INDEX] = threadMXBean.getPeakThreadCount();
      miscValues[TelemetryRecord.TELEC_CREATED_THREAD_COUNT_PROP_INDEX] = (int)threadMXBean.getTotalStartedThreadCount();

      long uptimeMs = Callback.getUptimeMs();
      // Deadlock scans run at most once per 5000 ms of uptime; between scans the last result in
      // ourDeadlocksDetected is reported again.
      if (uptimeMs - myLastDeadlockCheckUptimeMs > 5000) {
        myLastDeadlockCheckUptimeMs = uptimeMs;
        ourDeadlocksDetected = findDeadlockedThreads(threadMXBean) != null;
      }
      miscValues[TelemetryRecord.TELEC_DEADLOCK_FOUND_PROP_INDEX] = isDeadlock() ? 1 : 0;
    }

    List<GarbageCollectorMXBean> gcs = null;
    try {
      gcs = ManagementFactory.getGarbageCollectorMXBeans();
    } catch (Throwable ignored) {
    }
    if (gcs != null) {
      int gc0Count = 0;
      int gc1Count = 0;
      int gcTotalTime = 0;
      for (GarbageCollectorMXBean bean : gcs) {
        String name = bean.getName();
        // Collector beans report -1 when a count or time is undefined, so both are clamped to 0.
        int count = Math.max(0, (int) bean.getCollectionCount());
        long time = Math.max(0, bean.getCollectionTime());
        // Only the first two distinct collectors get their own count gauges; any later one adds
        // only to the total time. Property names count from 1, so index 0 is published as
        // collector.name.1.
        int index = myCollectorNames.indexOf(name);
        if (index == -1) {
          index = myCollectorNames.size();
          myCollectorNames.add(name);
          String pName = "collector.name." + (index + 1);
          Callback.setProperty(pName, name);
        }
        if (index == 0) gc0Count += count;
        else if (index == 1) gc1Count += count;
        gcTotalTime += time;
      }
      gaugeValues[TelemetryRecord.TELE_GC_COLLECTION1_COUNT] = gc0Count;
      gaugeValues[TelemetryRecord.TELE_GC_COLLECTION2_COUNT] = gc1Count;
      gaugeValues[TelemetryRecord.TELE_GC_TOTAL_COLLECTION_TIME_MS] = gcTotalTime;
    }

    // Once a count has been read it stays cached, and the property is not written again.
    if (myProcessorCount == 0) {
      OperatingSystemMXBean operatingSystemMXBean = null;
      try {
        operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
      } catch (Throwable ignored) {
      }
      if (operatingSystemMXBean != null) {
        myProcessorCount = operatingSystemMXBean.getAvailableProcessors();
        // The property is set up with a null value, its record index is looked up, and the count
        // is stored through that index, the same pattern MemPoolInfo uses for init and max.
        int propertyID = Callback.setProperty("tele.processor_count", null);
        int recordIndex = Callback.findPropertyRecordIndex(propertyID);
        Callback.setPropertyByRecordIndex(recordIndex, myProcessorCount);
      }
    }

    if (myTeleExtClockStrID == 0) myTeleExtClockStrID = Callback.getStrID("tele.clock_sec");
    extStrIDs[pos] = myTeleExtClockStrID;
    // Wall-clock seconds are sent alongside the uptime-based record.
    extValues[pos] = (int) (System.currentTimeMillis() / 1000);
    pos++;

    // Kernel CPU time takes a slot only when positive, so a result of 0 or below leaves no entry
    // and pos does not advance.
    long kernelTimeNs = Callback.getProcessCPUTimeNs(true);
    if (kernelTimeNs > 0) {
      if (myTeleExtCPUTimeKernelStrID == 0) myTeleExtCPUTimeKernelStrID = Callback.getStrID("tele.cpu_time_kernel_ms");
      extStrIDs[pos] = myTeleExtCPUTimeKernelStrID;
      extValues[pos] = (int) (kernelTimeNs / AgentSettings.NANOS_PER_MS);
      pos++;
    }

    // The previous CPU total is kept before the update so the percent below can use the
    // difference. If cpuTimeNs is not positive, ourCPUTimeMs stays unchanged and the difference is
    // 0.
    int oldCPUTimeMs = TelemetryValues.ourCPUTimeMs;
    long cpuTimeNs = Callback.getProcessCPUTimeNs();
    if (cpuTimeNs > 0) {
      TelemetryValues.ourCPUTimeMs = (int) (cpuTimeNs / AgentSettings.NANOS_PER_MS); 
      gaugeValues[TelemetryRecord.TELE_CPU_TIME_MS] = TelemetryValues.ourCPUTimeMs;
    }

    // Each 64-bit counter value is split into two 32-bit halves, each sent under its own string ID
    // and skipped when zero. For 5,000,000,000 the low half is 705032704 and the high half is 1;
    // for 7 only the low half, 7, is sent.
    for (TelemetryCounter tc : tcs) {
      for (Map.Entry<String, Long> e : tc.readValues().entrySet()) {
        String valueName = e.getKey();
        long value = e.getValue();
        int low = lowPart(value);
        if (low != 0) {
          int strID = tc.getLowPartStrID(valueName);
          extStrIDs[pos] = strID;
          extValues[pos] = low;
          pos++;
        }
        int hi = highPart(value);
        if (hi != 0) {
          int strID = tc.getHighPartStrID(valueName);
          extStrIDs[pos] = strID;
          extValues[pos] = hi;
          pos++;
        }
      }
    }

    long uptimeMs = Callback.getUptimeMs();
    // Share of all processors used since the previous sample: CPU milliseconds gained, divided by
    // the processor count and by the elapsed uptime, times 100. For example, 400 ms of CPU over
    // 1000 ms on 2 processors gives 20.
    TelemetryValues.ourCPUUsagePercent = (int)((double)(TelemetryValues.ourCPUTimeMs - oldCPUTimeMs) / myProcessorCount / (uptimeMs - myLastUptimeMsForCPUUsagePercent) * 100);
    myLastUptimeMsForCPUUsagePercent = uptimeMs;
    // These copies let triggers and other readers see the same values that went into the record.
    TelemetryValues.ourDaemonThreadCount = gaugeValues[TelemetryRecord.TELE_DAEMON_THREAD_COUNT];
    TelemetryValues.ourGCTotalCollectionTimeMs = gaugeValues[TelemetryRecord.TELE_GC_TOTAL_COLLECTION_TIME_MS];
    TelemetryValues.ourLiveThreadCount = gaugeValues[TelemetryRecord.TELE_LIVE_THREAD_COUNT];
    TelemetryValues.ourLoadedClassCount = gaugeValues[TelemetryRecord.TELE_LOADED_CLASS_COUNT];
  }

  /**
   * Integer division truncates, so 1536 bytes gives 1. -1, the marker for an undefined size, is
   * kept as -1 instead of becoming 0.
   */
  private static int bytesToKB(long bytes) {
    return bytes == -1 ? -1 : (int) (bytes / 1024);
  }

  @Override
  public void run() {
    // Enabled before the period check, so it takes effect even when telemetry sampling is off.
    if (myEnableOOMEDumper) {
      OOMEDumper.enable();
    }
    int telePeriodMs = Callback.getTelemetryPeriodMs();
    // A non-positive period ends the thread at once, with no samples and no trigger handling.
    if (telePeriodMs <= 0) {
      return;
    }
    // With CAPABILITY_ATTACHED_AGENT set, the agent's uptime is lined up with the JVM's own uptime
    // before the first sample is taken.
    if ((Callback.getCapabilities() & Agent.CAPABILITY_ATTACHED_AGENT) != 0) {
      try {
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        Callback.correctUptimeMs(uptime);
      } catch (Throwable ignored) {
      }
    }

    // Probe counters are discovered once, when the thread starts; counters or values that appear
    // later get no extension slots.
    TelemetryCounter[] tcs = getTelemetryCounters();
    int tcValues = 0;
    for (TelemetryCounter tc : tcs) {
      // Two slots per counter value, for the low and high halves. Passing true here resets min/max
      // once before sampling starts.
      tcValues += tc.myCounter.getValuesAndResetMinMax(true).size() * 2;
    }

    int[] miscValues = new int[TelemetryRecord.TELEC_FIELD_COUNT];
    int[] gaugeValues = new int[TelemetryRecord.TELE_FIELD_COUNT];
    int[] extStrIDs = new int[128 + tcValues];
    int[] extValues = new int[extStrIDs.length];

    HashMap<String, MemPoolInfo> infos = new HashMap<String, MemPoolInfo>();
    // Keys are weak, so a listener awaiting a sleep or an event end does not stay reachable
    // through this map alone.
    WeakHashMap<EventListener, WaitingActions> waits = new WeakHashMap<EventListener, WaitingActions>();

    while (true) {
      long start = Callback.getUptimeMs();

      // The arrays are reused every sample. Clearing them makes any slot not written this time
      // read as 0, including the unused tail of the extension arrays.
      Arrays.fill(miscValues, 0);
      Arrays.fill(gaugeValues, 0);
      Arrays.fill(extStrIDs, 0);
      Arrays.fill(extValues, 0);

      try {
        fillValues(miscValues, gaugeValues, extStrIDs, extValues, infos, tcs);
      } catch (Throwable ex) {
        ex.printStackTrace();
      }

      Callback.storeTelemetryRecord(miscValues, gaugeValues, extStrIDs, extValues);

      // Triggers run after the record is stored, using the TelemetryValues just refreshed.
      handleTriggers(waits, myProcessorCount);

      // Sleeps only for the rest of the period: with a 1000 ms period and a 150 ms sample it
      // sleeps 850 ms, and a sample longer than the period starts the next one at once.
      long needSleepMs = telePeriodMs - (Callback.getUptimeMs() - start);
      if (needSleepMs > 0) {
        Util.sleep(needSleepMs);
      }
    }
  }

  /**
   * Each listener is either waiting, with an entry in waits, or idle. A waiting listener resumes
   * its action list at the stored index once its deadline passes or, for wait-for-finish, once its
   * event reports finished. An idle one starts from index 0 when its type-specific shouldTrigger
   * returns true. Waits are rechecked only once per sample, so a sleep can end up to one period
   * late.
   */
  private void handleTriggers(WeakHashMap<EventListener, WaitingActions> waits, int cpuCount) {
    if (waits == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    EventListener[] listeners = Core.getListeners();

    for (EventListener listener : listeners) {
      int nextActionIndex = 0;
      long currentTime = Callback.getUptimeMs();
      WaitingActions waitUntilToExecuteActions = waits.get(listener);
      if (waitUntilToExecuteActions != null) {
        if (currentTime < waitUntilToExecuteActions.myWaitEndUptimeMs) {
          // A plain sleep is skipped until its deadline; a wait-for-finish entry is checked on
          // each sample before the deadline.
          if (!waitUntilToExecuteActions.myWaitForEventToFinish) {
            continue;
          }
          // Listener types without an isEventFinished check count as finished at once, so their
          // wait ends on the next sample.
          boolean eventFinished = true;
          if (listener instanceof CPUUsageListener) {
            eventFinished = ((CPUUsageListener)listener).isEventFinished(currentTime, TelemetryValues.ourCPUTimeMs, cpuCount);
          } else if (listener instanceof HeapMemoryUsageListener) {
            eventFinished = ((HeapMemoryUsageListener)listener).isEventFinished(TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
          } else if (listener instanceof NonHeapMemoryUsageListener) {
            eventFinished = ((NonHeapMemoryUsageListener)listener).isEventFinished(TelemetryValues.ourNonHeapMemoryUsed, TelemetryValues.ourNonHeapMemoryMax);
          }
          if (!eventFinished) {
            continue;
          }
        }
        // The entry is removed first, so the action loop below either adds it again for a further
        // sleep or wait, or lets onActionsCompleted run.
        waits.remove(listener);
        nextActionIndex = waitUntilToExecuteActions.myNextActionIndex;
      } else {
        boolean shouldTrigger;
        if (listener instanceof CPUUsageListener) {
          shouldTrigger = ((CPUUsageListener)listener).shouldTrigger(currentTime, TelemetryValues.ourCPUTimeMs, cpuCount);
        } else if (listener instanceof HeapMemoryUsageListener) {
          shouldTrigger = ((HeapMemoryUsageListener)listener).shouldTrigger(currentTime, TelemetryValues.ourHeapMemoryUsed, TelemetryValues.ourHeapMemoryMax);
        } else if (listener instanceof NonHeapMemoryUsageListener) {
          shouldTrigger = ((NonHeapMemoryUsageListener)listener).shouldTrigger(currentTime, TelemetryValues.ourNonHeapMemoryUsed, TelemetryValues.ourNonHeapMemoryMax);
        } else if (listener instanceof TimerListener) {
          shouldTrigger = ((TimerListener)listener).shouldTrigger(currentTime);
        } else if (listener instanceof JVMExitListener
                || listener instanceof JVMStartListener
                || listener instanceof MethodListener) {
          // Exit, start and method listeners never fire from this thread.
          shouldTrigger = false;
        } else {
          // Any other listener type is rejected with UnexpectedValueException.
          throw new UnexpectedValueException(listener);
        }

        if (!shouldTrigger) continue;
      }

      ArrayList<Action> actions = listener.getActions();
      // Actions run in order until a sleep or wait, which records the next index and stops. With
      // [A, Sleep 10 s, B], the first trigger runs A and stores index 2 with a deadline 10 s on; a
      // later sample past that deadline runs B and then calls onActionsCompleted.
      Action[] actionArray = actions.toArray(new Action[actions.size()]);
      for (int i = nextActionIndex; i < actionArray.length; i++) {
        Action action = actionArray[i];
        if (action instanceof SleepAction) {
          waits.put(listener, new WaitingActions(i + 1, Callback.getUptimeMs() + ((SleepAction)action).myDuration.getMilliseconds(), false));
          break;
        } else if (action instanceof WaitForEventToFinishAction) {
          WaitForEventToFinishAction a = (WaitForEventToFinishAction) action;
          // A maximum of 0 or less means no deadline, so only the event finishing ends the wait.
          long waitUntil = a.myMaxTimeToWait.getMilliseconds() <= 0 ? Long.MAX_VALUE :
                  Callback.getUptimeMs() + a.myMaxTimeToWait.getMilliseconds();
          waits.put(listener, new WaitingActions(i + 1, waitUntil, true));
          break;
        } else {
          // Other actions run at once through performSafe, with all its context arguments null.
          Action.performSafe(action, null, null, null, null, null, null, null, null);
        }
      }
      // Completion is reported only when no sleep or wait was just queued, that is, after the last
      // action has run.
      if (!waits.containsKey(listener)) {
        listener.onActionsCompleted();
      }
    }
  }

  /**
   * Builds one TelemetryCounter for each distinct Counter object found in a static field of a
   * registered probe class, across all activity modes. Each counter field is numbered from 1
   * upward across all counters, and its ID string and the total count are published.
   */
  private static TelemetryCounter[] getTelemetryCounters() {
    ArrayList<String> classes = new ArrayList<String>();
    for (int mode : ProbeActivityMode.ALL) {
      Collections.addAll(classes, Callback.getProbes(mode));
    }

    HashMap<Counter, String> counter2class = new HashMap<Counter, String>();
    // Classes that fail to load through the system class loader are skipped.
    for (String className : classes) {
      Class<?> c;
      try {
        c = ClassLoader.getSystemClassLoader().loadClass(className);
      } catch (Exception e) {
        continue;
      }
      for (Field f : c.getDeclaredFields()) {
        // Probe counters can be private static fields, so access checks are switched off.
        // f.get(null) works only for static fields, so an instance field of Counter type is skipped.
        f.setAccessible(true);
        if (Counter.class.isAssignableFrom(f.getType()) && Modifier.isStatic(f.getModifiers())) {
          Counter counter;
          try {
            counter = (Counter)f.get(null);
          } catch (IllegalAccessException e) {
            continue;
          }
          // A null field value is ignored. Because the map is keyed by Counter, the same counter
          // reached from two classes, or from a class listed under several modes, is registered
          // once, with the last class name seen.
          if (counter != null) {
            counter2class.put(counter, className);
          }
        }
      }
    }

    // Numbers run across all counters: if one counter has the field count and another has min and
    // max, they get 1, 2 and 3, and tele.counter.count becomes "3". HashMap order decides which
    // counter gets which numbers.
    int teleCounterNo = 1;
    ArrayList<TelemetryCounter> tcs = new ArrayList<TelemetryCounter>();
    for (Map.Entry<Counter, String> e : counter2class.entrySet()) {
      Counter counter = e.getKey();
      String probeClass = e.getValue();
      // The field names come from a reading with reset true, and this set fixes which names get
      // string IDs for later samples.
      Set<String> fields = counter.getValuesAndResetMinMax(true).keySet();
      HashMap<String, Integer> lo = new HashMap<String, Integer>();
      HashMap<String, Integer> hi = new HashMap<String, Integer>();
      for (String field : fields) {
        String id = serializeCounter(counter.getName(), counter.getType(), field);
        Callback.setProperty("tele.counter.id." + teleCounterNo, id);
        lo.put(field, Callback.getStrID("tele.counter.value.lo." + teleCounterNo));
        hi.put(field, Callback.getStrID("tele.counter.value.hi." + teleCounterNo));
        teleCounterNo++;
      }

      tcs.add(new TelemetryCounter(lo, hi, counter, probeClass));
    }
    Callback.setProperty("tele.counter.count", String.valueOf(teleCounterNo - 1));

    return tcs.toArray(new TelemetryCounter[tcs.size()]);
  }

  /**
   * Produces a string such as name=N;type=T;field=F; without escaping, so a ';' or '=' inside a
   * part is copied as is.
   */
  private static String serializeCounter(String name, String type, String field) {
    StringBuilder b = new StringBuilder();
    b.append("name=").append(name).append(";");
    b.append("type=").append(type).append(";");
    b.append("field=").append(field).append(";");
    return b.toString();
  }

  /**
   * The narrowing cast keeps the low 32 bits.
   */
  private static int lowPart(long value) {
    return (int) value;
  }

  /**
   * The arithmetic shift makes a negative value yield a negative high half; -1 gives -1 for both
   * halves.
   */
  private static int highPart(long value) {
    return (int) (value >> 32);
  }

  /**
   * Ties a Counter to the string IDs for each field's low and high halves, and to the probe class
   * whose on/off state controls reading.
   */
  private static final class TelemetryCounter {
    private final HashMap<String, Integer> myLowPartStrIDs;
    private final HashMap<String, Integer> myHighPartStrIDs;
    private final Counter myCounter;
    final String myProbeClass;

    public TelemetryCounter(HashMap<String, Integer> lowPartStrIDs, HashMap<String, Integer> highPartStrIDs, Counter counter, String probeClass) {
      myLowPartStrIDs = lowPartStrIDs;
      myHighPartStrIDs = highPartStrIDs;
      myCounter = counter;
      myProbeClass = probeClass;
    }

    /**
     * Passes whether the probe is currently on as the reset flag of getValuesAndResetMinMax.
     */
    public HashMap<String, Long> readValues() {
      boolean probeOn = Callback.isProbeOn(myProbeClass);
      return myCounter.getValuesAndResetMinMax(probeOn);
    }

    /**
     * Unboxes the stored ID, so a field name missing from the map throws NullPointerException.
     */
    public int getLowPartStrID(String field) {
      return myLowPartStrIDs.get(field);
    }

    public int getHighPartStrID(String field) {
      return myHighPartStrIDs.get(field);
    }
  }

  /**
   * Saved position in a listener's action list: the index to resume at, the uptime deadline, and
   * whether an event finishing may end the wait before the deadline.
   */
  private static final class WaitingActions {
    final int myNextActionIndex;
    final long myWaitEndUptimeMs;
    private final boolean myWaitForEventToFinish;

    public WaitingActions(int nextActionIndex, long waitEndUptimeMs, boolean waitForEventToFinish) {
      myNextActionIndex = nextActionIndex;
      myWaitEndUptimeMs = waitEndUptimeMs;
      myWaitForEventToFinish = waitForEventToFinish;
    }
  }

  /**
   * String IDs and property record indexes for one memory pool, derived from its index, created
   * once when the pool is first seen and reused on every sample.
   */
  private static final class MemPoolInfo {
    final int myTeleUsedStrID;
    final int myTeleCommittedStrID;
    final int myTelecInitPropertyRecordIndex;
    final int myTelecMaxPropertyRecordIndex;

    public MemPoolInfo(int index) {
      myTeleUsedStrID = Callback.getStrID("tele.mem.pool.used." + index);
      myTeleCommittedStrID = Callback.getStrID("tele.mem.pool.committed." + index);
      myTelecInitPropertyRecordIndex = Callback.findPropertyRecordIndex(Callback.setProperty("telec.mem.pool.init." + index, null));
      myTelecMaxPropertyRecordIndex = Callback.findPropertyRecordIndex(Callback.setProperty("telec.mem.pool.max." + index, null));
    }
  }
}

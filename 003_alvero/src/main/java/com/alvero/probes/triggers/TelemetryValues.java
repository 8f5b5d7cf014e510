/*
 * Process-wide snapshot of JVM telemetry values held in plain static fields, with no accessors or
 * synchronization. The two Max fields start at -1 rather than 0 like the others. The pool maps are
 * final references whose contents map memory pool names to used bytes.
 */
package com.alvero.probes.triggers;

import java.util.HashMap;

public class TelemetryValues {
  public static long ourHeapMemoryUsed;
  public static long ourHeapMemoryCommitted;
  public static long ourHeapMemoryMax = -1;

  public static long ourNonHeapMemoryUsed;
  public static long ourNonHeapMemoryCommitted;
  public static long ourNonHeapMemoryMax = -1;

  public static int ourLoadedClassCount;
  public static int ourLiveThreadCount;
  public static int ourDaemonThreadCount;
  public static int ourGCTotalCollectionTimeMs;
  public static int ourCPUTimeMs;
  public static int ourCPUUsagePercent;
  public static int ourUnloadedClassCount;
  public static int ourPeakThreadCount;
  public static int ourCreatedThreadCount;
  public static int ourGCTotalCollectionCount;
  /**
   * False until the telemetry thread has filled the values once.
   */
  public static boolean ourOnceUpdated;

  public static long ourProcessMemoryUsed;

  public static final HashMap<String,Long> ourHeapMemoryPoolName2UsedBytes = new HashMap<String, Long>();
  public static final HashMap<String,Long>  ourNonHeapMemoryPoolName2UsedBytes = new HashMap<String, Long>();
}

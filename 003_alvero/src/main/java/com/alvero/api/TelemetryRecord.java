/*
 * Constants shared by both ends of a telemetry exchange. They name slot positions in two
 * fixed-length indexed records, plus the keys of a string-keyed property set. The TELEC_ constants
 * give positions 1 to 6 in a record of TELEC_FIELD_COUNT slots. The TELE_ constants give positions
 * 0 to 11 in a record of TELE_FIELD_COUNT slots.
 */
package com.alvero.api;

public interface TelemetryRecord {
	public static final int TELEC_UNLOADED_CLASS_COUNT_PROP_INDEX = 2;
	public static final int TELEC_PEAK_THREAD_COUNT_PROP_INDEX = 3;
	public static final int TELEC_CREATED_THREAD_COUNT_PROP_INDEX = 4;
	public static final int TELEC_DEADLOCK_FOUND_PROP_INDEX = 5;
	public static final int TELEC_HEAP_MEMORY_MAX_KB_PROP_INDEX = 6;
	public static final int TELEC_NON_HEAP_MEMORY_MAX_KB_PROP_INDEX = 1;
	
	
	/**
	 * Equals the highest TELEC_ index plus one, 6 + 1 = 7, so it fits as a record length; position
	 * 0 has no named constant here.
	 */
	public static final int TELEC_FIELD_COUNT = 7;
	

	public static final int TELE_HEAP_MEMORY_USED_KB = 0;
	public static final int TELE_HEAP_MEMORY_COMMITTED_KB = 1;
	public static final int TELE_NON_HEAP_MEMORY_USED_KB = 2;
	public static final int TELE_NON_HEAP_MEMORY_COMMITTED_KB = 3;
	public static final int TELE_LOADED_CLASS_COUNT = 4;
	public static final int TELE_LIVE_THREAD_COUNT = 5;
	public static final int TELE_DAEMON_THREAD_COUNT = 6;
	public static final int TELE_GC_COLLECTION1_COUNT = 7;
	public static final int TELE_GC_COLLECTION2_COUNT = 8;
	public static final int TELE_GC_TOTAL_COLLECTION_TIME_MS = 9;
	public static final int TELE_CPU_TIME_MS = 10;
	public static final int TELE_UPTIME_DS = 11;
	/**
	 * Equals the last TELE_ index plus one, 11 + 1 = 12; a new field needs index 12 and this count
	 * raised to 13.
	 */
	public static final int TELE_FIELD_COUNT = 12;
	
	public static final String KEY_PROCESSOR_COUNT = "tele.processor_count";		
	/**
	 * Constants ending in PREFIX are not complete keys; a suffix is appended to form one key per
	 * pool or per counter.
	 */
	public static final String KEY_MEM_POOL_USED_PREFIX = "tele.mem.pool.used.";
	public static final String KEY_MEM_POOL_COMMITTED_PREFIX = "tele.mem.pool.committed.";
	public static final String KEY_TIME_PERCENT_IN_GC = "tele.time_percent_in_gc";	
	public static final String KEY_GEN_0_GC_COUNT = "tele.gen_0_gc_count";
	public static final String KEY_GEN_1_GC_COUNT = "tele.gen_1_gc_count";
	public static final String KEY_GEN_2_GC_COUNT = "tele.gen_2_gc_count";
	public static final String KEY_CLOCK_TIME_SEC = "tele.clock_sec";		
	public static final String KEY_CPU_TIME_KERNEL_MS = "tele.cpu_time_kernel_ms";
	
	/**
	 * Holds how many counter entries follow under the id, high and low prefixes below.
	 */
	public static final String KEY_COUNTER_COUNT = "tele.counter.count";	
	public static final String KEY_COUNTER_ID_PREFIX = "tele.counter.id.";
	public static final String KEY_COUNTER_VALUE_HIGH_PREFIX = "tele.counter.value.hi.";
	public static final String KEY_COUNTER_VALUE_LOW_PREFIX = "tele.counter.value.lo.";	



}

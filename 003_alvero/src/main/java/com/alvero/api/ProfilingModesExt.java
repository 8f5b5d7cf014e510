package com.alvero.api;

/**
 * Bit masks found in getStatus results. CPU_PROFILING combines both CPU bits (0x4 | 0x8 = 0xC),
 * the same value used for tracing.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ProfilingModesExt {
    public static final long CPU_TIMES_BIT = 0x4;
    public static final long CPU_COUNTS_BIT = 0x8;
    public static final long ALLOCATION_RECORDING_BIT = 0x2;
    public static final long MONITORS_BIT = 0x80;
    public static final long INTERNAL_ERROR_BIT = 0x100;
    public static final long STACK_TELEMETRY = 0x200;
    public static final long EXCEPTION_TELEMETRY = 0x400;
    public static final long DEADLOCK_DETECTED = 0x800;

    public static final long CPU_PROFILING = CPU_TIMES_BIT | CPU_COUNTS_BIT;
}

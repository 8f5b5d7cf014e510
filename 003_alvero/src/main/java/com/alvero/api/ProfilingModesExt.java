/*
 * Bit masks for the profiling status word, with pure tests over it. Each is* method masks a status
 * with the bits that decide one mode and compares the result, so some modes need one bit set and
 * others also need certain bits clear. getMaskPresentation supplies names for printing a status.
 */
package com.alvero.api;

import java.util.HashMap;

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

    // Both CPU bits, 0x4 | 0x8 = 0xC; isCPUTracing needs both of them set.
    public static final long CPU_PROFILING = CPU_TIMES_BIT | CPU_COUNTS_BIT;

    // Mode bits of the newer agent: call counting (0x1004), sampled stacks (0x2002), object counting (0x4002).
    public static final long CPU_CALL_COUNTING_BIT = 0x1000;
    public static final long ALLOCATION_SAMPLED_STACKS_BIT = 0x2000;
    public static final long ALLOCATION_OBJECT_COUNTING_BIT = 0x4000;

    public static boolean isCPUTracing(long status) {
        return (status & CPU_PROFILING) == CPU_PROFILING;
    }

    public static boolean isCPUSampling(long status) {
        // Sampling means 0x4 set with 0x8 and 0x1000 both clear: 0x4 passes, while 0x1004 masks to
        // 0x1004, fails here and counts as call counting instead.
        return (status & (CPU_PROFILING | CPU_CALL_COUNTING_BIT)) == CPU_TIMES_BIT;
    }

    public static boolean isCPUCallCounting(long status) {
        return (status & (CPU_TIMES_BIT | CPU_CALL_COUNTING_BIT)) == (CPU_TIMES_BIT | CPU_CALL_COUNTING_BIT);
    }

    public static boolean isAllocationRecordingExactStacks(long status) {
        // Exact stacks require 0x2 with neither 0x2000 nor 0x4000 set: 0x2 passes, while 0x2002
        // fails here and passes isAllocationRecordingSampledStacks.
        return (status & (ALLOCATION_RECORDING_BIT | ALLOCATION_SAMPLED_STACKS_BIT | ALLOCATION_OBJECT_COUNTING_BIT)) == ALLOCATION_RECORDING_BIT;
    }

    public static boolean isAllocationRecordingSampledStacks(long status) {
        return (status & (ALLOCATION_RECORDING_BIT | ALLOCATION_SAMPLED_STACKS_BIT)) == (ALLOCATION_RECORDING_BIT | ALLOCATION_SAMPLED_STACKS_BIT);
    }

    public static boolean isAllocationRecordingObjectCounting(long status) {
        return (status & (ALLOCATION_RECORDING_BIT | ALLOCATION_OBJECT_COUNTING_BIT)) == (ALLOCATION_RECORDING_BIT | ALLOCATION_OBJECT_COUNTING_BIT);
    }

    public static boolean isStackTelemetry(long status) {
        return (status & STACK_TELEMETRY) != 0;
    }

    public static boolean isMonitorProfiling(long status) {
        return (status & MONITORS_BIT) != 0;
    }

    public static boolean isExceptionTelemetry(long status) {
        return (status & EXCEPTION_TELEMETRY) != 0;
    }

    /**
     * Each single status bit mapped to its name.
     */
    public static HashMap<Long, String> getMaskPresentation() {
        // A new map with eleven single-bit keys is built on each call. The keys are Long, so
        // get(0x4) boxes to Integer and returns null, while get(0x4L) returns CPU_TIMES.
        // CPU_PROFILING is absent because it spans two bits.
        final HashMap<Long, String> result = new HashMap<Long, String>();
        result.put(ALLOCATION_RECORDING_BIT, "ALLOCATION_RECORDING");
        result.put(CPU_TIMES_BIT, "CPU_TIMES");
        result.put(CPU_COUNTS_BIT, "CPU_COUNTS");
        result.put(MONITORS_BIT, "MONITORS");
        result.put(INTERNAL_ERROR_BIT, "INTERNAL_ERROR");
        result.put(STACK_TELEMETRY, "STACK_TELEMETRY");
        result.put(EXCEPTION_TELEMETRY, "EXCEPTION_TELEMETRY");
        result.put(DEADLOCK_DETECTED, "DEADLOCK_DETECTED");
        result.put(CPU_CALL_COUNTING_BIT, "CPU_CALL_COUNTING");
        result.put(ALLOCATION_SAMPLED_STACKS_BIT, "ALLOCATION_SAMPLED_STACKS");
        result.put(ALLOCATION_OBJECT_COUNTING_BIT, "ALLOCATION_OBJECT_COUNTING");
        return result;
    }
}

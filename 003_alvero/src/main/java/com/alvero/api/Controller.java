/*
 * Drives a running profiler agent. Each instance wraps one ControllerImpl bound to a host and
 * port, and every profiling call forwards to it, with null checks on some arguments and results.
 * The no-argument constructor finds the port of an agent inside the current JVM. main turns a
 * host, port and command name from the command line into one such call on a fresh instance and
 * prints the outcome, decoding the status bit mask for print-current-status.
 */
package com.alvero.api;

import com.alvero.AgentSettings;

import java.lang.reflect.Field;
import java.util.HashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Controller
{
    // findLocalPort throws before any ControllerImpl is created when no agent port can be read.
    public Controller() throws Exception {
        this("localhost", findLocalPort());
    }

    public Controller( String host, int port ) throws Exception {
        delegate = new ControllerImpl( host, port );
    }

    public String getSessionName() {
        // A null session name from the delegate becomes IllegalStateException, so callers get a
        // non-null string or an exception.
        String r = delegate.getSessionName();
        if ( r == null )
            throw new IllegalStateException( "Method must not return null" );
        return r;
    }

    public String getHost() {
        return delegate.getHost();
    }

    public int getPort() {
        return delegate.getPort();
    }

    // Reads the static field ourPort of the class Core through the system class loader. Any
    // failure on the way is swallowed: a missing class or field, an inaccessible field, a
    // non-Integer value, or a null value that fails unboxing. Because port then stays -1, the
    // method throws one exception telling the user to start the application with the agent. A
    // field that itself holds -1 leads to the same exception.
    static int findLocalPort() throws Exception {
        int port = -1;
        try {
            // find the port to which we should connect
            final Class<?> coreCls = ClassLoader.getSystemClassLoader().loadClass("com.alvero.runtime.Core");
            final Field portField = coreCls.getDeclaredField("ourPort");
            port = (Integer) portField.get(null);
        }
        catch( Throwable ignored ) {
        }
        if ( port == -1 )
            throw new Exception("To profile application, you should run it with the profiler agent");
        return port;
    }

    public String captureSnapshot( long snapshotFlags ) throws Exception {
        // Only the three SNAPSHOT_ constants, 0, 1 and 17, are accepted; any other value, such as
        // 2, fails here before the delegate is called.
        if ( snapshotFlags != SNAPSHOT_WITHOUT_HEAP && snapshotFlags != SNAPSHOT_WITH_HEAP && snapshotFlags != SNAPSHOT_HPROF )
            throw new IllegalArgumentException( "illegal snapshotFlags value " + snapshotFlags + "; use one of the " + getClass().getName() + ".SNAPSHOT_xxx constants" );

        // The three trailing arguments of the delegate call stay null for this plain capture.
        return delegate.captureSnapshot( snapshotFlags, null, null, null );
    }

    public String captureMemorySnapshot() throws Exception {
        return captureSnapshot( SNAPSHOT_WITH_HEAP );
    }

    public String capturePerformanceSnapshot() throws Exception {
        return captureSnapshot( SNAPSHOT_WITHOUT_HEAP );
    }

    // The counts and flags go to the delegate unchanged; main passes (true, 1, false, 0) to record
    // each allocation, and the AllocationRecordingSettings defaults for the adaptive mode.
    public void startAllocationRecording( boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled, int sizeLimit, boolean ignored, boolean sampled ) throws Exception {
        delegate.startAllocationRecording( recordEachEnabled, recordEach, sizeLimitEnabled, sizeLimit, sampled );
    }

    public void stopAllocationRecording() throws Exception {
        delegate.stopAllocationRecording();
    }

    public void clearAllocationData() throws Exception {
        delegate.clearAllocationData();
    }

    public void startCPUSampling( String settings ) throws Exception {
        // Sampling and tracing share one delegate call and differ only in the mode mask:
        // CPU_SAMPLING is 0x4 and CPU_TRACING is 0x4 | 0x8 = 0xC. main passes null settings.
        delegate.startCPUProfiling( CPU_SAMPLING, settings );
    }

    public void startCPUTracing( String settings ) throws Exception {
        delegate.startCPUProfiling( CPU_TRACING, settings );
    }

    public void stopCPUProfiling() throws Exception {
        delegate.stopCPUProfiling();
    }

    public void clearCPUData() throws Exception {
        delegate.clearCPUData();
    }

    public void startMonitorProfiling() throws Exception {
        delegate.startMonitorProfiling();
    }

    public void stopMonitorProfiling() throws Exception {
        delegate.stopMonitorProfiling();
    }

    public void clearMonitorData() throws Exception {
        delegate.clearMonitorData();
    }

    public void enableStackTelemetry() throws Exception {
        delegate.enableStackTelemetry();
    }

    public void disableStackTelemetry() throws Exception {
        delegate.disableStackTelemetry();
    }

    public void enableExceptionTelemetry() throws Exception {
        delegate.enableExceptionTelemetry();
    }

    public void disableExceptionTelemetry() throws Exception {
        delegate.disableExceptionTelemetry();
    }

    public void clearExceptions() throws Exception {
        delegate.clearExceptions();
    }

    // User tables and probe tables are both cleared through clearEventTables, so the delegate
    // receives these names as event type IDs.
    public void clearUserTables( String... tableNames ) {
        if ( tableNames == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        clearEventTables( tableNames );
    }

    public void clearEventTables( String... eventTypeIDs ) {
        if ( eventTypeIDs == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        delegate.clearEventTables( eventTypeIDs );
    }

    public void clearProbeTables( String... probeIDs ) {
        if ( probeIDs == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        clearEventTables( probeIDs );
    }

    public void advanceGeneration( String description ) throws Exception {
        // A null description is sent as an empty string, so the delegate never receives null here.
        delegate.advanceGeneration( description == null ? "" : description );
    }

    public long[] forceGC() throws Exception {
        return delegate.forceGC();
    }

    public long getStatus() throws Exception {
        return delegate.getStatus();
    }

    public void setTriggers( String triggers, boolean addOrRemove ) throws Exception {
        delegate.setTriggers( triggers, addOrRemove );
    }

    public String getTriggers() throws Exception {
        return delegate.getTriggers();
    }

    public HashMap<String, ProbeActivityMode> getProbeActivityModes() {
        // As with getSessionName, a null map from the delegate becomes IllegalStateException and
        // does not reach the caller.
        HashMap<String, ProbeActivityMode> r = delegate.getProbes();
        if ( r == null )
            throw new IllegalStateException( "Method must not return null" );
        return r;
    }

    public void setProbeActivityModes( HashMap<String, ProbeActivityMode> activityModes ) {
        if ( activityModes == null )
            throw new IllegalArgumentException( "Parameter 1 must not be null" );
        delegate.setProbes( activityModes );
    }

    // Command names accepted by main, which compares them after lowercasing the command argument;
    // allocSampledFlag is an option rather than a command and is matched case-sensitively.
    private static final String printStatusCommand = "print-current-status";
    private static final String capturePerformanceSnapshotCommand = "capture-performance-snapshot";
    private static final String captureMemorySnapshotCommand = "capture-memory-snapshot";
    private static final String captureHprofSnapshotCommand = "capture-hprof-snapshot";
    private static final String startCpuSamplingCommand = "start-cpu-sampling";
    private static final String startCpuTracingCommand = "start-cpu-tracing";
    private static final String allocSampledFlag = "alloc-sampled";
    private static final String stopCpuProfilingCommand = "stop-cpu-profiling";
    private static final String clearCpuDataCommand = "clear-cpu-data";
    private static final String startAllocRecordingAllCommand = "start-alloc-recording-all";
    private static final String startAllocRecordingAdaptiveCommand = "start-alloc-recording-adaptive";
    private static final String stopAllocRecordingCommand = "stop-alloc-recording";
    private static final String clearAllocDataCommand = "clear-alloc-data";
    private static final String startMonitorProfilingCommand = "start-monitor-profiling";
    private static final String stopMonitorProfilingCommand = "stop-monitor-profiling";
    private static final String clearMonitorDataCommand = "clear-monitor-data";

    private static void printUsage() {
        // The adaptive line is built from the AllocationRecordingSettings defaults: 10 prints
        // "each 10th allocation", and 1048576 / (1024 * 1024) = 1 prints "size > 1M". Changing a
        // default therefore changes this text too, and integer division would show a limit below
        // 1M as 0M.
        System.out.println(AgentSettings.productName +" command line tools\n" +
                "\n" +
                "Usage: java -jar yjp-controller-api-redist.jar <host> <port> <command>\n" +
                "\n" +
                "where <command> is one of:\n" +
                "\n" +
                printStatusCommand + "\n" +
                captureMemorySnapshotCommand + "\n" +
                captureHprofSnapshotCommand + "\n" +
                capturePerformanceSnapshotCommand + "\n" +
                startCpuSamplingCommand + "\n" +
                startCpuTracingCommand + "\n" +
                stopCpuProfilingCommand + "\n" +
                clearCpuDataCommand + "\n" +
                startAllocRecordingAllCommand + "\n" +
                "  // record each allocation\n" +
                startAllocRecordingAdaptiveCommand + " [" + allocSampledFlag +  "] \n" +
                " // record each " + AllocationRecordingSettings.DEFAULT_RECORD_EACH + "th allocation, and all objects with size > " + (AllocationRecordingSettings.DEFAULT_SIZE_LIMIT / (1024 * 1024)) + "M" + "\n" +
                stopAllocRecordingCommand + "\n" +
                clearAllocDataCommand + "\n" +
                startMonitorProfilingCommand + "\n" +
                stopMonitorProfilingCommand + "\n" +
                clearMonitorDataCommand + "\n" +
                "\n" +
                "Examples:\n" +
                "java -jar yjp-controller-api-redist.jar localhost 10001 " + captureMemorySnapshotCommand + "\n" +
                "java -jar yjp-controller-api-redist.jar localhost 10001 " + startCpuSamplingCommand + "\n"
                );
    }

    public static void main( String[] arg ) throws Exception {
        if (arg == null)
            throw new IllegalArgumentException( "Parameter 1 must not be null" );

        // With fewer than three arguments main prints usage and returns normally, without creating
        // a Controller.
        if ( arg.length < 3 ) {
            printUsage();
            return;
        }

        String host = arg[0];
        String portString = arg[1];
        // Lowercasing makes command names case-insensitive, so START-CPU-SAMPLING matches
        // start-cpu-sampling.
        String command = arg[2].toLowerCase();

        int port;
        {

            boolean allocSampled = false;

            try {
                // A port that does not parse as an int, such as "10001x", prints an error and the
                // usage text, then stops; the port range is not checked here.
                port = Integer.parseInt( portString );
            }
            catch( Exception e ) {
                System.out.println("Error: invalid port number specified: " + portString);
                printUsage();
                return;
            }

            // Every argument after the command must be alloc-sampled, and the command must be one
            // of the two start-alloc commands. Any other extra argument prints usage and ends main
            // without running the command, and repeating alloc-sampled is allowed. Example:
            // start-alloc-recording-all alloc-sampled sets allocSampled to true, while the same
            // option after clear-cpu-data only prints usage.
            for ( int i = 3; i < arg.length; i++ ) {
                String option = arg[i];
                if ( ( startAllocRecordingAllCommand.equals( command ) || startAllocRecordingAdaptiveCommand.equals( command ) ) && allocSampledFlag.equals( option ) )
                    allocSampled = true;
                else {
                    printUsage();
                    return;
                }
            }
            // Each branch creates a fresh Controller for its single call; a command that matches
            // no branch falls through to the usage text at the end.
            if ( captureMemorySnapshotCommand.equals( command ) ) {
                String name = new Controller( host, port ).captureSnapshot( SNAPSHOT_WITH_HEAP );
                System.out.println("Snapshot captured: " + name);
            }
            else if ( captureHprofSnapshotCommand.equals( command ) ) {
                String name = new Controller( host, port ).captureSnapshot( SNAPSHOT_HPROF );
                System.out.println("Snapshot captured: " + name);
            }
            else if ( capturePerformanceSnapshotCommand.equals( command ) ) {
                String name = new Controller( host, port ).captureSnapshot( SNAPSHOT_WITHOUT_HEAP );
                System.out.println("Snapshot captured: " + name);
            }
            else if ( startCpuSamplingCommand.equals( command ) ) {
                new Controller( host, port ).startCPUSampling(null);
                System.out.println("CPU sampling started");
            }
            else if ( startCpuTracingCommand.equals( command ) ) {
                new Controller( host, port ).startCPUTracing(null);
                System.out.println("CPU tracing started");
            }
            else if ( stopCpuProfilingCommand.equals( command ) ) {
                new Controller( host, port ).stopCPUProfiling();
                System.out.println("CPU profiling stopped");
            }
            else if ( clearCpuDataCommand.equals( command ) ) {
                new Controller( host, port ).clearCPUData();
                System.out.println("CPU profiling data cleared");
            }
            else if ( startAllocRecordingAllCommand.equals( command ) ) {
                // Recording each allocation is expressed as record-each enabled with a count of 1
                // and the size limit switched off.
                new Controller( host, port ).startAllocationRecording( true, 1, false, 0, false, allocSampled );
                System.out.println("Allocation recording started");
            }
            else if ( startAllocRecordingAdaptiveCommand.equals( command ) ) {
                // The adaptive mode enables both limits with the defaults 10 and 1048576.
                new Controller( host, port ).startAllocationRecording( true, AllocationRecordingSettings.DEFAULT_RECORD_EACH, true, AllocationRecordingSettings.DEFAULT_SIZE_LIMIT, false, allocSampled );
                System.out.println("Allocation recording started");
            }
            else if ( stopAllocRecordingCommand.equals( command ) ) {
                new Controller( host, port ).stopAllocationRecording();
                System.out.println("Allocation recording stopped");
            }
            else if ( clearAllocDataCommand.equals( command ) ) {
                new Controller( host, port ).clearAllocationData();
                System.out.println("Allocation data cleared");
            }
            else if ( startMonitorProfilingCommand.equals( command ) ) {
                new Controller( host, port ).startMonitorProfiling();
                System.out.println("Monitor profiling started");
            }
            else if ( stopMonitorProfilingCommand.equals( command ) ) {
                new Controller( host, port ).stopMonitorProfiling();
                System.out.println("Monitor profiling stopped");
            }
            else if ( clearMonitorDataCommand.equals( command ) ) {
                new Controller( host, port ).clearMonitorData();
                System.out.println("Monitor data cleared");
            }
            else if ( printStatusCommand.equals( command ) ) {
                final long status = new Controller( host, port ).getStatus();

                // The allocation-recording bit is 0x2; any other bits in the status do not affect
                // this line.
                if ( ( status & ProfilingModesExt.ALLOCATION_RECORDING_BIT ) != 0 )
                    System.out.println("Allocation recording is on");
                else
                    System.out.println("Allocation recording is off");

                // Tracing needs both CPU bits. A status of 0xE masks to 0xC and prints tracing,
                // and 0x4 prints sampling. 0x8 alone prints off, because the sampling test looks
                // only at 0x4.
                if ( ( status & ( ProfilingModesExt.CPU_TIMES_BIT | ProfilingModesExt.CPU_COUNTS_BIT ) ) == ( ProfilingModesExt.CPU_TIMES_BIT | ProfilingModesExt.CPU_COUNTS_BIT ) )
                    System.out.println("CPU profiling is on (tracing)");
                else if ( ( status & ProfilingModesExt.CPU_TIMES_BIT ) != 0 )
                    System.out.println("CPU profiling is on (sampling)");
                else
                    System.out.println("CPU profiling is off");

                if ( ( status & ProfilingModesExt.MONITORS_BIT ) != 0 )
                    System.out.println("Monitor profiling is on");
                else
                    System.out.println("Monitor profiling is off");
            }
            else {
                printUsage();
            }
        }
    }
   
    // Public masks built from the ProfilingModesExt bits. main tests getStatus results against the
    // same bits, and CPU_SAMPLING and CPU_TRACING are the modes passed to startCPUProfiling.
    public static final long CPU_SAMPLING = ProfilingModesExt.CPU_TIMES_BIT;
    public static final long CPU_TRACING = ProfilingModesExt.CPU_TIMES_BIT | ProfilingModesExt.CPU_COUNTS_BIT;
    public static final long MONITOR_PROFILING = ProfilingModesExt.MONITORS_BIT;
    public static final long ALLOCATION_RECORDING = ProfilingModesExt.ALLOCATION_RECORDING_BIT;
    public static final long DEADLOCK_DETECTED = ProfilingModesExt.DEADLOCK_DETECTED;
    // These three are the only values captureSnapshot accepts.
    public static final long SNAPSHOT_WITHOUT_HEAP = 0L;
    public static final long SNAPSHOT_WITH_HEAP = 1L;
    public static final long SNAPSHOT_HPROF = 17L;

    // Set once in the constructor; every instance method goes through it.
    private final ControllerImpl delegate;

    private static final boolean verbose = false;
}

/*
 * PlatformInfo holds constants computed once when the class initialises. They come from system
 * properties, environment and fixed values: the home and settings paths, OS and architecture
 * flags, Java version flags, product and dialog titles, property key names, snapshot flag bits and
 * numeric units. Initializers run in text order, and several read earlier fields. For example, the
 * settings paths need alveRoHome from the static block, the OS flags need osName, and the titles
 * need productName, which needs isDemo. Main uses the version and OS flags, productName and
 * errorTitle to decide whether to start and what to tell the user.
 */
package com.alvero;

import java.io.File;
import java.nio.charset.Charset;

@SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression", "UnnecessaryToStringCall", "UnnecessaryUnicodeEscape", "TryFinallyCanBeTryWithResources"})
public final class PlatformInfo {

    // Only the exact string "true" turns this on, and a missing property reads as "".
    public static final boolean clrMode = "true".equals(System.getProperty("alvero.clr", ""));
    public static final String snapshotExtension = ".snapshot";
    public static final String hprofExtension = ".hprof";
    public static final String indexExtension = ".index";

    public static final File userHomeDir = new File(System.getProperty("user.home"));

    public static final File alveRoHome;

    static {
        // getenv can throw a SecurityException under a security manager, which is caught here. A
        // missing or empty ALVERO_HOME falls back to user.home.
        String envAlveRoHome = null;
        try {
            envAlveRoHome = System.getenv("ALVERO_HOME");
        } catch (Throwable ignore) {
        }
        if (envAlveRoHome == null || envAlveRoHome.isEmpty()) {
            envAlveRoHome = System.getProperty("user.home");
        }
        alveRoHome = new File(envAlveRoHome);
    }

    // These paths are fixed when the class initialises, so changing ALVERO_HOME later has no
    // effect.
    public static final File snapshotsDir = new File(alveRoHome, "Snapshots");
    // With alveRoHome /home/u, configFile is /home/u/.ynp/config.
    public static final File settingsDir = new File(alveRoHome, ".ynp");
    public static final File configFile = new File(settingsDir, "config");
    public static final File tracingFile = new File(settingsDir, "tracing.txt");
    public static final File samplingFile = new File(settingsDir, "sampling.txt");
    public static final File snapshotDirFile = new File(settingsDir, "snapshotdir.txt");


    // os.name is read without a default. Each flag is a lowercase prefix test, for example "Mac OS
    // X" sets isMacOs and "Windows 10" sets isWindows.
    public static final String osName = System.getProperty("os.name");
    public static final boolean isWindows = osName.toLowerCase().startsWith("windows");
    public static final boolean isLinux = osName.toLowerCase().startsWith("linux");
    public static final boolean isSolaris = osName.toLowerCase().startsWith("sunos");
    public static final boolean isMacOs = osName.toLowerCase().startsWith("mac os x");

    public static final boolean isFreeBsd = osName.toLowerCase().startsWith("freebsd");
    public static final boolean isHpUx = osName.toLowerCase().startsWith("hp-ux");
    public static final boolean isAix = osName.toLowerCase().startsWith("aix");

    // The "" default keeps the equals and contains tests from failing when os.arch is missing.
    public static final String osArch = System.getProperty("os.arch", "");
    public static final boolean isAmd64 = "amd64".equals(osArch);
    public static final boolean isArm = "arm".equals(osArch);
    public static final boolean isAarch64 = "aarch64".equals(osArch);
    public static final boolean isPpc64le = osArch.contains("ppc64le");
    // This uses contains, so "ppc64le" sets both isPpc64le and isPpc.
    public static final boolean isPpc = osArch.contains("ppc");

    public static final String javaVersionKey = "java.version";
    public static final String javaVendorKey = "java.vendor";

    public static final String javaVersion = System.getProperty(javaVersionKey);

    // These are plain string comparisons. "1.8.0_121" and "9" both compare at or above "1.6", and
    // so does "11.0.2", because '1' sorts after '.'.
    public static final boolean javaAtLeast6 = javaVersion.compareTo("1.6") >= 0;
    public static final boolean javaAtLeast7 = javaVersion.compareTo("1.7") >= 0;
    // The prefix test accepts "1.7.0_80" and "1.8.0_121" but rejects "9" and "11".
    public static final boolean isJava7Or8 = javaVersion.startsWith("1.7") || javaVersion.startsWith("1.8");

    // The Windows-based fallback applies only when line.separator is unset.
    public static final String lineSeparator = System.getProperty("line.separator", isWindows ? "\r\n" : "\n");

    public static final boolean isDemo = "true".equals(System.getProperty("yjp.demo"));

    public static final String demoProductName = "Lumora Profiler for .NET";
    // All three titles below derive from productName, so setting yjp.demo changes them too.
    public static final String productName = isDemo ? demoProductName : ("Lumora Profiler 2016.02" + "-b" + 45 + " for .NET");
    public static final String versionedProductName = "Lumora Profiler 2016.02 for .NET";
    public static final String messageTitle = productName;

    public static final String errorTitle = "Error - " + productName;
    public static final String warningTitle = "Warning - " + productName;
    public static final String internalErrorTitle = "Internal Error - " + productName;

    public static final String nativeMethodPrefix = "$$YJP$$";
    public static final String buildStamp = "201612131407";

    // These are ten consecutive ports, 10001 through 10010.
    public static final int[] defaultPorts = {10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010};

    public static final String vmNameKey = "java.vm.name";
    public static final String vmVersionKey = "java.vm.version";
    public static final String vmVendorKey = "java.vm.vendor";
    public static final String inputArgumentsKey = "yjp.input.arguments";
    public static final String classPathKey = "java.class.path";
    public static final String libraryPathKey = "java.library.path";
    public static final String bootClassPathKey = "yjp.boot.class.path";
    public static final String clrVersionKey = "yjp.clr.version";
    public static final String silverlightVersionKey = "yjp.silverlight.version";
    public static final String commandLineKey = "yjp.command.line";
    public static final String osNameKey = "os.name";
    public static final String osNameYjpKey = "os.name.yjp";
    public static final String osArchKey = "os.arch";
    public static final String osVersionKey = "os.version";
    public static final String osVersionYjpKey = "os.version.yjp";
    public static final String vmStartTimeKey = "yjp.vm.starttime";
    public static final String collectorNamePrefix = "collector.name.";
    public static final String memPoolNamePrefix = "mem.pool.name.";
    public static final String memPoolTypePrefix = "mem.pool.type.";
    public static final String memPoolCountKey = "mem.pool.count";
    public static final String memPoolInitPrefix = "telec.mem.pool.init.";
    public static final String memPoolMaxPrefix = "telec.mem.pool.max.";
    public static final String eventTableDescriptionPrefix = "event.table.description.";

    public static final int buildNumber = 20160628;
    // The agent's version as its status page shows it: the build it reports to the client.
    public static final String AGENT_VERSION = String.valueOf(buildNumber);
    // SocketImpl.getFileDescriptor() gives the socket's descriptor in every supported JDK.
    public static final boolean useSocketImplGetFileDescriptor = true;

    public static final int uiProtocolVersion = 20071015;

    // Each flag is a distinct power of two, so flags combine with OR and are tested with AND. For
    // example, snapshotWithHeap | snapshotHprof is 17.
    public static final long snapshotWithHeap = 1;
    public static final long snapshotWithCpuTracingResults = 8;
    public static final long snapshotHprof = 16;
    public static final long snapshotOnShutdown = 32;
    public static final long snapshotOidsAreIndices = 512;
    public static final long snapshotOnEvent = 4096;
    public static final long snapshotExtractedPerformance = 8192;
    public static final long snapshotAgentAttached = 16384;
    public static final long snapshotAgentLoadedOnStart = 32768;

    public static final int constant4 = 4;
    public static final int constant8 = 8;
    public static final int constant16 = 16;
    public static final int constant128 = 128;
    // The column type codes run from 0 to 5 with no gaps.
    public static final int columnTypeInt = 0;
    public static final int columnTypeLong = 1;
    public static final int columnTypeString = 2;
    public static final int columnTypeForeignKey = 3;
    public static final int columnTypeClassName = 4;
    public static final int columnTypeObject = 5;

    public static final String uptimeNsKey = "uptime_ns";
    public static final String uptimeNsEndKey = "uptime_ns.end";
    public static final String exceptionStrKey = "exception_str";
    public static final String threadKey = "thread";
    public static final String frameKey = "frame";
    public static final String resourceObjectIdKey = "resource_object_id";

    public static final String classKey = "Class";

    public static final int eventTableCount = 128;

    public static final int coreTableCount = 20;
    public static final int firstEventTable = 32;

    // The first factor is a long literal, so each product is computed in long arithmetic.
    public static final long nanosPerSecond = 1000L * 1000 * 1000;
    public static final long nanosPerMilli = 1000L * 1000;
    public static final long millisPerSecond = 1000L;
    public static final long millisPerDecisecond = 100L;

    // This is 1048576 bytes.
    public static final int megabyte = 1024 * 1024;

    public static final boolean debugFlag = false;

    // This is true only on Mac OS X, Solaris and HP-UX, as detected by the flags above.
    public static final boolean javaLauncherSupportsD32AndD64 = isMacOs || isSolaris || isHpUx;

    public static final int zero = 0;

    // UTF-8 is a charset every Java platform must support, so this lookup does not fail.
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    public static final int minusTwo = -2;
    public static final int minusOne = -1;

    public static final int zeroAlt = 0;
    public static final int oneAlt = 1;
}

/*
 * Holds process-wide constants that are computed once when the class loads. They include feature
 * switches read from system properties, a home directory that the ALVERO_HOME environment variable
 * can redirect, and the snapshot and settings paths built under that directory. Operating system,
 * architecture and Java version flags, display names, property keys and bit masks round out the
 * set. Static fields and static blocks run in textual order, so every derived value depends on the
 * fields declared above it.
 */
package com.alvero;

import java.io.File;

public final class Constants {
    /**
     * Only the exact lowercase string "true" enables the switch, so "TRUE", "yes" or an unset
     * property (which defaults to "") all give false.
     */
    public static final boolean CLR = "true".equals(System.getProperty("alvero.clr", ""));
    public static final boolean EAP = "true".equals(System.getProperty("alvero.eap", ""));
    public static final String UPDATES_XML = "/yjpupdates2015.xml";
    public static final String SNAPSHOT_FILE_EXTENSION = ".snapshot";
    public static final String HPROF_SNAPSHOT_FILE_EXTENSION = ".hprof";
    public static final String SNAPSHOT_INDEX_POSTFIX = ".index";
    /**
     * Always the JVM's own home directory, even when ALVERO_HOME redirects USER_HOME.
     */
    public static final File USER_HOME_RAW;

    static {
        USER_HOME_RAW = new File(System.getProperty("user.home"));
    }

    public static final File USER_HOME;

    static {
        // Reading the environment can throw, for example a SecurityException, which is swallowed
        // so that class loading never fails here. An unset or empty ALVERO_HOME then falls back to
        // the JVM's home directory.
        String home = null;
        try {
            home = System.getenv("ALVERO_HOME");
        } catch (Throwable ignore) {
        }
        if (home == null || home.isEmpty()) {
            home = System.getProperty("user.home");
        }
        USER_HOME = new File(home);
    }

    /**
     * This must stay below the static block that assigns USER_HOME. Read before that block,
     * USER_HOME would still be null, and File(null, "Snapshots") silently becomes the relative
     * path "Snapshots".
     */
    public static final File SNAPSHOT_DIR = new File(USER_HOME, "Snapshots");
    /**
     * Like SNAPSHOT_DIR, the settings directory and the files built on it follow ALVERO_HOME,
     * unlike USER_HOME_RAW.
     */
    public static final File APP_SETTINGS_DIR = new File(USER_HOME, ".yjp");
    public static final File CONFIG_DIR = new File(APP_SETTINGS_DIR, "config");
    public static final File TRACING_SETTINGS_FILE = new File(APP_SETTINGS_DIR, "tracing.txt");
    public static final File SAMPLING_SETTINGS_FILE = new File(APP_SETTINGS_DIR, "sampling.txt");
    public static final File PREFERRED_SNAPSHOT_DIR_FILE = new File(APP_SETTINGS_DIR, "snapshotdir.txt");
    public static final String OS = System.getProperty("os.name");
    /**
     * Matching is by lowercase prefix, so an os.name of "Windows 10" becomes "windows 10" and sets
     * this flag.
     */
    public static final boolean OS_WINDOWS = OS.toLowerCase().startsWith("windows");
    public static final boolean OS_LINUX = OS.toLowerCase().startsWith("linux");
    public static final boolean OS_SOLARIS = OS.toLowerCase().startsWith("sunos");
    public static final boolean OS_MAC = OS.toLowerCase().startsWith("mac os x");
    public static final boolean OS_FREEBSD = OS.toLowerCase().startsWith("freebsd");
    public static final boolean OS_HPUX = OS.toLowerCase().startsWith("hp-ux");
    public static final boolean OS_AIX = OS.toLowerCase().startsWith("aix");
    public static final String ARCH = System.getProperty("os.arch", "");
    public static final boolean ARCH_AMD64 = "amd64".equals(ARCH);
    public static final boolean ARCH_ARM_32 = "arm".equals(ARCH);
    public static final boolean ARCH_ARM_64 = "aarch64".equals(ARCH);
    /**
     * The checks are substring tests, so "ppc64le" sets both this flag and ARCH_PPC.
     */
    public static final boolean ARCH_PPC64LE = ARCH.contains("ppc64le");
    public static final boolean ARCH_PPC = ARCH.contains("ppc");
    public static final String JAVA_VERSION = System.getProperty("java.version");
    /**
     * This is a plain lexicographic String comparison, not a numeric one. "1.8.0_60" passes
     * because '8' sorts after '6'. "11" also passes because '1' (49) sorts after '.' (46) at the
     * second character.
     */
    public static final boolean JAVA_VERSION_6_OR_NEWER = JAVA_VERSION.compareTo("1.6") >= 0;
    public static final boolean JAVA_VERSION_7_OR_NEWER = JAVA_VERSION.compareTo("1.7") >= 0;
    /**
     * The fallback applies only when the line.separator property is absent, and it uses the
     * Windows flag declared above.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", OS_WINDOWS ? "\r\n" : "\n");
    public static final String PROP_JAVA_VERSION = "java.version";
    public static final String PROP_JAVA_VENDOR = "java.vendor";
    public static final boolean DEMO = "true".equals(System.getProperty("yjp.demo"));
    public static final String APP_SHORT_NAME = "AlveRo Java Profiler";
    /**
     * This must follow DEMO, which it reads. In demo mode the full name drops the build suffix,
     * and every dialog title below inherits that choice.
     */
    public static final String APP_FULL_NAME = DEMO ? APP_SHORT_NAME : "AlveRo Java Profiler 2015 build 15076";
    public static final String APP_RELEASE_NAME = "AlveRo Java Profiler 2015";
    public static final String MESSAGE_DLG_TITLE = APP_FULL_NAME;
    public static final String ERROR_DLG_TITLE = "Error - " + APP_FULL_NAME;
    public static final String WARNING_DLG_TITLE = "Warning - " + APP_FULL_NAME;
    public static final String INTERNAL_ERROR_DLG_TITLE = "Internal Error - " + APP_FULL_NAME;
    /**
     * Ten consecutive ports, 10001 through 10010.
     */
    public static final int[] DEFAULT_PORTS = new int[]{10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009,
            10010};
    /**
     * This is filled by calling parseBuildNumber during class initialization.
     */
    public static final int BUILD_NUMBER = parseBuildNumber();
    public static final String NATIVE_METHOD_PREFIX = "$$YJP$$";
    public static final String BUILD_TIME_STAMP = "201510231650";

    /**
     * Returns 15076 from the literal, or 0 if parsing throws.
     */
    private static int parseBuildNumber() {
        try {
            return Integer.parseInt("15076");
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * These are property key names, not values. Several use a distinct prefix to keep them apart
     * from standard JVM properties that share a similar name.
     */
    public static final String PROP_JVM_NAME = "java.vm.name";
    public static final String PROP_JVM_VERSION = "java.vm.version";
    public static final String PROP_JVM_VENDOR = "java.vm.vendor";
    public static final String PROP_JVM_INPUT_ARGUMENTS = "yjp.input.arguments";
    public static final String PROP_JVM_CLASS_PATH = "java.class.path";
    public static final String PROP_JVM_LIBRARY_PATH = "java.library.path";
    public static final String PROP_JVM_BOOT_CLASS_PATH = "yjp.boot.class.path";
    public static final String PROP_CLR_VERSION = "yjp.clr.version";
    public static final String PROP_SILVERLIGHT_VERSION = "yjp.silverlight.version";
    public static final String PROP_COMMAND_LINE = "yjp.command.line";
    public static final String PROP_OS_NAME = "os.name";
    public static final String PROP_OS_NAME_YJP = "os.name.yjp";
    public static final String PROP_OS_ARCH = "os.arch";
    public static final String PROP_OS_VERSION = "os.version";
    public static final String PROP_OS_VERSION_YJP = "os.version.yjp";
    public static final String PROP_START_TIME_MS = "yjp.vm.starttime";
    public static final String PROP_COLLECTOR_NAME_PREFIX = "collector.name.";
    public static final String PROP_MEM_POOL_NAME_PREFIX = "mem.pool.name.";
    public static final String PROP_MEM_POOL_TYPE_PREFIX = "mem.pool.type.";
    public static final String PROP_MEM_POOL_COUNT = "mem.pool.count";
    public static final String PROP_MEM_POOL_TELEC_INIT_PREFIX = "telec.mem.pool.init.";
    public static final String PROP_MEM_POOL_TELEC_MAX_PREFIX = "telec.mem.pool.max.";
    public static final String PROP_EVENT_TABLE_DESCRIPTION_PREFIX = "event.table.description.";
    public static final int AGENT_PROTOCOL_VERSION = 20150402;
    public static final int UI_PROTOCOL_VERSION = 20071015;
    /**
     * Each snapshot flag is a distinct single bit, so flags combine with OR. For example, a heap
     * snapshot taken on shutdown is 0x1 | 0x20 = 0x21.
     */
    public static final long SNAPSHOT_WITH_HEAP = 0x1L;
    public static final long SNAPSHOT_WITH_CPU_TRACING_RESULTS = 0x8L;
    public static final long SNAPSHOT_HPROF = 0x10L;
    public static final long SNAPSHOT_ON_SHUTDOWN = 0x20L;
    public static final long SNAPSHOT_OIDS_ARE_INDICES = 0x200L;
    public static final long SNAPSHOT_ON_EVENT = 0x1000L;
    public static final long SNAPSHOT_EXTRACTED_PERFORMANCE = 0x2000L;
    public static final long SNAPSHOT_AGENT_ATTACHED = 0x4000L;
    public static final long SNAPSHOT_AGENT_LOADED_ON_START = 0x8000L;
    /**
     * The marker bits 0x1, 0x2, 0x8, 0x10 and 0x80 are all distinct, so they can be ORed and
     * tested independently.
     */
    public static final int MARKER_TYPE_BIT_AGENT = 0x1;
    public static final int MARKER_TYPE_BIT_AGENT_ATTACHED = 0x8;
    public static final int MARKER_TYPE_BIT_AGENT_LOADED_ON_START = 0x10;
    public static final int MARKER_TYPE_BIT_VS_PLUGIN = 0x2;
    public static final int MARKER_TYPE_BIT_SILVERLIGHT = 0x80;
    /**
     * The column type codes run consecutively from 0 to 5.
     */
    public static final int COLUMN_TYPE_INT = 0;
    public static final int COLUMN_TYPE_LONG = 1;
    public static final int COLUMN_TYPE_STRING = 2;
    public static final int COLUMN_TYPE_FOREIGN_KEY = 3;
    public static final int COLUMN_TYPE_CLASS_NAME = 4;
    public static final int COLUMN_TYPE_OBJECT = 5;
    /**
     * These are literal column names. The stack trace column is keyed "frame" and the resource
     * class column is keyed "Class", so they differ from the constant names.
     */
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS = "uptime_ns";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_UPTIME_NS_END = "uptime_ns.end";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_EXCEPTION_STR = "exception_str";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_THREAD = "thread";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_STACKTRACE = "frame";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_ID = "resource_object_id";
    public static final String EVENT_TABLE_PREDEFINED_COLUMN_RESOURCE_OBJECT_CLASS = "Class";
    public static final int EVENT_TABLE_COUNT = 128;
    public static final int CORE_TABLE_COUNT = 20;
    public static final int FIRST_EVENT_TABLE = 32;
    /**
     * Conversion factors, for example 2,500,000 ns divided by NANOS_PER_MILLISECOND gives 2 ms in
     * long arithmetic.
     */
    public static final long NANOS_PER_SEC = 1000000000L;
    public static final long NANOS_PER_MILLISECOND = 1000000L;
    public static final long NANOS_PER_MICROSECOND = 1000L;
    /**
     * Multiplying a count of DS units by this factor gives milliseconds, for example 5 becomes
     * 500.
     */
    public static final long MS_PER_DS = 100L;
    /**
     * 1048576 is 1024 * 1024.
     */
    public static final int BYTES_IN_MB = 1048576;
    public static final boolean SAMPLED_ALLOCATION_RECORDING_SUPPORTED = true;
    public static final String FAKE_STRING_FOR_ROOTS = "as_root";
    /**
     * This flag is derived from the OS flags, so it must remain below them in the file.
     */
    public static final boolean JAVA_LAUNCHER_SUPPORTS_D32_AND_D64 = OS_MAC || OS_SOLARIS || OS_HPUX;
    public static final int NO_LINE = 0;
}

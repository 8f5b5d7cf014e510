/*
 * Holds process-wide constants that are fixed once, at class initialization. These are flags read
 * from system properties, file locations under a home directory chosen from the environment,
 * operating-system and Java-version checks, product title strings, property key names, snapshot
 * flag bits and table column names. Static fields initialize in textual order. So each derived
 * value must be declared after its source: the directories after alveroHomeDir, the titles after
 * productName, and version after buildNumber. Every field is public static final.
 */
package com.alvero;

import java.io.File;

/**
 * AgentSettings = compile-time + environment-determined constants.
 */
public final class AgentSettings {

  /**
   * Only the exact string "true" sets the flag. "TRUE", "yes" or an unset property (which defaults
   * to "") all give false.
   */
  public static final boolean isClr = "true".equals(System.getProperty("alvero.clr", ""));

  /**
   * Uses the same exact-"true" rule as isClr, read from a different property.
   */
  public static final boolean isEap = "true".equals(System.getProperty("alvero.eap", ""));

  public static final String SNAPSHOT_EXTENSION = ".snapshot";
  public static final String HPROF_EXTENSION = ".hprof";
  public static final String INDEX_EXTENSION = ".index";

  /**
   * Read from user.home once, at class load, so later changes to the property are not seen.
   */
  public static final File userHomeDir = new File(System.getProperty("user.home"));

	public static final File alveroHomeDir;

	static {
		// ALVERO_HOME is used if set and non-empty, otherwise user.home. A SecurityException from
		// getenv also falls back to user.home. The directory fields below read alveroHomeDir, so
		// they must stay after this block; referencing it earlier does not compile.
		String s = null;
		try {
			s = System.getenv("ALVERO_HOME");
		} catch (Throwable t) {
		}
		if (s == null || s.isEmpty()) {
			s = System.getProperty("user.home");
		}
		alveroHomeDir = new File(s);
	}

  // snapshots and stuff

  public static final File snapshotsDir = new File(alveroHomeDir, "Snapshots");

  /**
   * For example, ALVERO_HOME=/opt/p gives /opt/p/Snapshots, /opt/p/.ynp and /opt/p/.ynp/config.
   */
  public static final File ynpDir = new File(alveroHomeDir, ".ynp");

  /**
   * All of these files sit under ynpDir, so they move together when ALVERO_HOME changes. They are
   * only paths; nothing is created on disk here.
   */
  public static final File configDir = new File(ynpDir, "config");

  public static final File tracingFile = new File(ynpDir, "tracing.txt");
  public static final File samplingFile = new File(ynpDir, "sampling.txt");
  public static final File snapshotDirFile = new File(ynpDir, "snapshotdir.txt");


	// OS/platform

  public static final String osName = System.getProperty("os.name");

  /**
   * Each flag is a prefix test on the lower-cased os.name, so "Windows 7" and "Windows Server"
   * both set isWindows. None of the seven prefixes is a prefix of another, so at most one of these
   * flags is true.
   */
  public static final boolean isWindows = osName.toLowerCase().startsWith("windows");
  public static final boolean isLinux = osName.toLowerCase().startsWith("linux");
  public static final boolean isSunOs = osName.toLowerCase().startsWith("sunos");
  public static final boolean isMacOsX = osName.toLowerCase().startsWith("mac os x");
  public static final boolean isFreeBsd = osName.toLowerCase().startsWith("freebsd");
  public static final boolean isHpUx = osName.toLowerCase().startsWith("hp-ux");
  public static final boolean isAix = osName.toLowerCase().startsWith("aix");
  /**
   * This is an exact match, so an os.arch of "arm64" or "aarch64" leaves the flag false.
   */
  public static final boolean isArm = "arm".equals(System.getProperty("os.arch"));

  /**
   * A substring test with an empty default, so a missing os.arch gives false instead of an
   * exception. Both "ppc64" and "ppc64le" match.
   */
  public static final boolean isPpc = System.getProperty("os.arch", "").contains("ppc");

  public static final String javaVersion = System.getProperty("java.version"); // 1.6.0_02
  /**
   * The comparison is on strings, not numbers. "1.6.0_02" is at least "1.6" because it shares that
   * prefix and is longer, and "1.7.0_80" is at least "1.7".
   */
  public static final boolean isJava6OrNewer = javaVersion.compareTo("1.6") >= 0;
	public static final boolean isJava7OrNewer = javaVersion.compareTo("1.7") >= 0;
  /**
   * True only when the OS is Mac OS X and the version string starts with "1.6". MainExt accepts
   * this case although it is below its Java 7 bound.
   */
  public static final boolean isMacJava6 = isMacOsX && javaVersion.startsWith("1.6");

  // IO

  public static final String lineSeparator = System.getProperty("line.separator", isWindows ? "\r\n" : "\n");

	// constants

  public static final String PROP_JAVA_VERSION = "java.version";
  public static final String PROP_JAVA_VENDOR = "java.vendor";

  /**
   * Only an exact "true" in yjp.demo switches productName to the shorter demo title.
   */
  public static final boolean isDemo = "true".equals(System.getProperty("yjp.demo"));

  public static final String DEMO_PRODUCT_NAME = "Acme Profiler for .NET";

  /**
   * Declared before productTitle, the three titles and agentVersionString, so all of them reflect
   * the demo choice.
   */
  public static final String productName = isDemo ? DEMO_PRODUCT_NAME : "Acme Profiler 2014 for .NET - Build 14618";

	public static final String PRODUCT_NAME_2014_NET = "Acme Profiler 2014 for .NET";

  public static final String productTitle = productName;

  /**
   * Main and MainExt use errorTitle as the title of their error dialogs.
   */
  public static final String errorTitle = "Error - " + productName;
  public static final String warningTitle = "Warning - " + productName;
  public static final String internalErrorTitle = "Internal Error - " + productName;

  /**
   * Ten consecutive ports, 10001 through 10010, in ascending order.
   */
  public static final int knownPorts[] = {10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010};

  /**
   * parseBuildNumber parses a fixed literal, which gives 14618, so version below becomes
   * "2014-14618".
   */
  public static final int buildNumber = parseBuildNumber();

  public static final String MARKER_PREFIX = "$$YJP$$";

	private static int parseBuildNumber() {
		try {
			return Integer.parseInt("14618");
		} catch (Exception e) {
			return 0;
		}
	}

  public static final String buildDate = "201502031627";

  /**
   * The build as the client and the agent report it, and as the agent copy's file name carries it.
   */
  public static final String version = "2014-" + buildNumber;
  /**
   * The same string as productName, so it includes the build text unless demo mode is on.
   */
  public static final String agentVersionString = productName;

  /**
   * SocketImpl.getFileDescriptor() is present in every supported JDK, so the socket's descriptor is
   * read through it rather than through the SocketImpl.fd field.
   */
  public static final boolean useGetFileDescriptorMethod = true;

  public static final String PROP_VM_NAME = "java.vm.name";
  public static final String PROP_VM_VERSION = "java.vm.version";
  public static final String PROP_VM_VENDOR = "java.vm.vendor";
  public static final String PROP_INPUT_ARGUMENTS = "yjp.input.arguments";
  public static final String PROP_CLASS_PATH = "java.class.path";
  public static final String PROP_LIBRARY_PATH = "java.library.path";
  public static final String PROP_BOOT_CLASS_PATH = "yjp.boot.class.path";
  public static final String PROP_CLR_VERSION = "yjp.clr.version";
  public static final String PROP_SILVERLIGHT_VERSION = "yjp.silverlight.version";
  public static final String PROP_COMMAND_LINE = "yjp.command.line";
  public static final String PROP_OS_NAME = "os.name";
  public static final String PROP_OS_NAME_YJP = "os.name.yjp";
  public static final String PROP_OS_ARCH = "os.arch";
  public static final String PROP_OS_VERSION = "os.version";
  public static final String PROP_OS_VERSION_YJP = "os.version.yjp";
  public static final String PROP_VM_START_TIME = "yjp.vm.starttime";
  public static final String COLLECTOR_NAME_PREFIX = "collector.name.";
  public static final String MEM_POOL_NAME_PREFIX = "mem.pool.name.";
  public static final String MEM_POOL_TYPE_PREFIX = "mem.pool.type.";
  public static final String MEM_POOL_COUNT_KEY = "mem.pool.count";
  public static final String TELEC_MEM_POOL_INIT_PREFIX = "telec.mem.pool.init.";
  public static final String TELEC_MEM_POOL_MAX_PREFIX = "telec.mem.pool.max.";
  public static final String EVENT_TABLE_DESCRIPTION_PREFIX = "event.table.description.";

	public static final int RELEASE_STAMP_2014 = 20140717;

	public static final int RELEASE_STAMP_2007 = 20071015;
	
	/**
	 * Snapshot flag bits. Each is a distinct power of two, so flags combine with | and are tested
	 * with &. For example, SNAPSHOT_WITH_HEAP | SNAPSHOT_ON_SHUTDOWN is 33, and 33 &
	 * SNAPSHOT_HPROF is 0.
	 */
	public static final long SNAPSHOT_WITH_HEAP = 1;
	public static final long SNAPSHOT_WITH_CPU_TRACING_RESULTS = 8;
	public static final long SNAPSHOT_HPROF = 16;
	public static final long SNAPSHOT_ON_SHUTDOWN = 32;
	public static final long SNAPSHOT_OIDS_ARE_INDICES = 512;
	public static final long SNAPSHOT_ON_EVENT = 4096;
	public static final long SNAPSHOT_EXTRACTED_PERFORMANCE = 8192;
	public static final long SNAPSHOT_AGENT_ATTACHED = 16384;
	public static final long SNAPSHOT_AGENT_LOADED_ON_START = 32768;
	public static final int VALUE_4 = 4;
	public static final int VALUE_8 = 8;
	public static final int VALUE_16 = 16;
	public static final int VALUE_2 = 2;
	public static final int VALUE_128 = 128;

	/**
	 * Column type codes, numbered consecutively from 0 to 5.
	 */
	public static final int COLUMN_TYPE_INT = 0;
	public static final int COLUMN_TYPE_LONG = 1;
	public static final int COLUMN_TYPE_STRING = 2;
	public static final int COLUMN_TYPE_FOREIGN_KEY = 3;
	public static final int COLUMN_TYPE_CLASS_NAME = 4;
	public static final int COLUMN_TYPE_OBJECT = 5;

	public static final String UPTIME_NS_COLUMN = "uptime_ns";
	public static final String UPTIME_END_NS_COLUMN = "uptime_ns.end";
	public static final String EXCEPTION_STR_COLUMN = "exception_str";
	public static final String THREAD_COLUMN = "thread";
	public static final String FRAME_COLUMN = "frame";
  public static final String RESOURCE_OBJECT_ID_COLUMN = "resource_object_id";

	public static final String CLASS_NAME = "Class";
	public static final int VALUE_128_ALT = 128;
	public static final int VALUE_17 = 17;
	public static final int VALUE_32 = 32;
	/**
	 * Conversion factors. A nanosecond uptime divided by NANOS_PER_MS gives milliseconds; for
	 * example, 2500000 / 1000000 is 2 under long division.
	 */
	public static final long NANOS_PER_MS = 1000000L;
	public static final long MICROS_PER_MS = 1000L;

  public static final boolean DEBUG_FLAG = false;

  public static final String FAKE_ROOT_STRING = "fake_string_for_as_root";

  /**
   * Unicode approximate, greater-or-equal and less-or-equal signs.
   */
  public static final char APPROX_SIGN = '\u2248';
  public static final char GREATER_EQUAL_SIGN = '\u2265';
  public static final char LESS_EQUAL_SIGN = '\u2264';

  /**
   * Each prefix is its sign followed by one space, so APPROX_PREFIX + "10 MB" shows the
   * approximate sign, a space, then 10 MB.
   */
  public static final String APPROX_PREFIX = String.valueOf(APPROX_SIGN) + " ";
  public static final String GREATER_EQUAL_PREFIX = String.valueOf(GREATER_EQUAL_SIGN) + " ";

  /**
   * Built only from the Mac OS X, SunOS and HP-UX flags; the Linux, FreeBSD and AIX flags do not
   * feed into it.
   */
  public static final boolean isUnixVariant = (
    isMacOsX || isSunOs || isHpUx
  );

  public static final int VALUE_0_ALT = 0;
}

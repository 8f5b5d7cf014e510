/*
 * Works out default inputs for loading the profiling agent into this JVM: the process id, the
 * agent binary for this OS and bitness, a JDK home holding tools.jar, and an options string naming
 * a snapshot directory. The process id and binary choice are computed once in the constructor. The
 * binary is joined with the root from AgentUnpacker, or the plain alvero directory when unpacking
 * failed, giving a path relative to JIRA home, the form AgentLoader expects.
 */
package com.almworks.jira.alvero.agent;

import com.almworks.jira.alvero.AlveroConst;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentDefaults {
  private static final Logger logger = LoggerFactory.getLogger(AgentDefaults.class);

  private final JiraHome myJiraHome;

  private final AgentUnpacker myUnpacker;

  private final String myCurrentPid;

  private final String myDefaultBinary;

  public AgentDefaults(JiraHome jiraHome, AgentUnpacker unpacker) {
    this.myJiraHome = jiraHome;
    this.myUnpacker = unpacker;

    myCurrentPid = getRunningPid();
    myDefaultBinary = getBinaryPathForRunningJVM();
    if (myDefaultBinary.length() == 0)
      logger.warn("Cannot decide about the default binary: os.name = {}, os.arch = {}",
        System.getProperty("os.name"), System.getProperty("os.arch"));
    else
      logger.debug("AlveRo default binary = {}", myDefaultBinary);
  }

  public static boolean is64Bit() {
    // sun.arch.data.model is checked first; when it is absent or another value, os.arch decides,
    // and only amd64 or x86_64 in any case count as 64-bit.
    String dataModel = System.getProperty("sun.arch.data.model");
    if ("64".equals(dataModel))
      return true;
    if ("32".equals(dataModel))
      return false;
    String arch = System.getProperty("os.arch");
    return "AMD64".equalsIgnoreCase(arch) || "X86_64".equalsIgnoreCase(arch);
  }

  /**
   * Returns a path relative to the AlveRo root, or "" for an unknown or missing os.name.
   */
  public static String getBinaryPathForRunningJVM() {
    String osName = System.getProperty("os.name");
    if (osName == null)
      return "";
    // Upper-casing with Locale.US keeps the matching independent of the default locale; e.g.
    // os.name "Linux" on a 64-bit JVM selects the linux-x86-64 binary path.
    osName = osName.toUpperCase(Locale.US);
    String bitness = is64Bit() ? AlveroConst.BIN_BITNESS_64 : AlveroConst.BIN_BITNESS_32;
    if (osName.contains("WINDOWS"))
      return String.format(AlveroConst.BIN_WINDOWS_FORMAT, bitness);
    if (osName.contains("LINUX"))
      return String.format(AlveroConst.BIN_LINUX_FORMAT, bitness);
    if (osName.contains("MAC OS X"))
      return String.format(AlveroConst.BIN_MACOSX_FORMAT, bitness);
    return "";
  }

  public static String getRunningPid() {
    Pattern pattern = Pattern.compile("^\\d+");
    Matcher matcher = pattern.matcher(ManagementFactory.getRuntimeMXBean().getName());
    // Takes the leading digits of the runtime name, e.g. "12345@host" gives "12345"; a name not
    // starting with a digit gives "".
    return matcher.find() ? matcher.group() : "";
  }

  public String getCurrentPid() {
    return myCurrentPid;
  }

  public String getJiraHomePath() {
    return myJiraHome.getHomePath();
  }

  /**
   * Falls back to the plain "alvero" directory when unpacking failed.
   */
  public String getAlveroRoot() {
    if (myUnpacker.areBinariesUnpacked())
      return myUnpacker.getBinariesPath();
    else
      return AlveroConst.ALVERO_ROOT;
  }

  public String getDefaultBinaryPath() {
    return new File(getAlveroRoot(), myDefaultBinary).getPath();
  }

  public String getDefaultJDKHome() {
    try {
      // Canonicalising resolves links so the parent step below walks the real directory; e.g.
      // java.home /opt/jdk/jre is not a JDK but is named jre, so /opt/jdk is returned if
      // /opt/jdk/lib/tools.jar exists.
      File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();
      if (isJDKHome(javaHome))
        return javaHome.getPath();
      if (!"jre".equals(javaHome.getName()))
        return "";
      javaHome = javaHome.getParentFile();
      if (!isJDKHome(javaHome))
        return "";
      return javaHome.getPath();
    } catch (IOException e) {
      logger.warn("Error resolving JDK Home", e);
      return "";
    }
  }

  public boolean isJDKHome(File dir) {
    // A directory counts as a JDK home only if lib/tools.jar is a regular file in it.
    return new File(new File(dir, "lib"), "tools.jar").isFile();
  }

  public String getDefaultOptions() {
    File snapshots = new File(myJiraHome.getHome(), AlveroConst.ALVERO_ROOT);
    snapshots = new File(snapshots, "snapshots");
    // Snapshots go under <JIRA home>/alvero/snapshots.
    return String.format("onlylocal,disableall,dir=%s", snapshots.getAbsolutePath());
  }
}

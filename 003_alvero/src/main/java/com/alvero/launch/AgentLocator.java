/*
 * Locates the code source of a class, derives the install directory from it, and maps the running
 * OS and CPU to the native agent library path under that directory. When that path has a space, or
 * a copy is forced, the library is copied to a space-free directory instead. The three platform
 * probes (machine bitness, VFP hard-float ABI, ARMv7) cache their result in static Boolean fields
 * after the first call, so later calls don't run external commands again. getAgentOption builds
 * the JVM option from the resulting path, and createToolsClassLoader pairs the agent jar with a
 * tools.jar found beside the running JRE or in the install lib directory.
 */
package com.alvero.launch;

import com.alvero.AgentSettings;
import com.alvero.Natives;
import com.alvero.runtime.PresentableException;
import com.alvero.runtime.UnexpectedValueException;
import com.alvero.util.FileUtils;
import com.alvero.util.Strings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.zip.CRC32;

public final class AgentLocator {
  // decodes %XX escapes of a URL path as UTF-8 bytes
  @NotNull
  private static String decodePath(@NotNull String str) {
    // The buffer is sized to the input length because each plain char or each three-char %XX
    // escape yields at most one byte, so count never exceeds it.
    byte[] bytes = new byte[str.length()];
    int count = 0;
    try {
      for (int i = 0; i < str.length(); ++i) {
        char c = str.charAt(i);
        if (c == '%') {
          // The two chars after '%' are parsed as hex, e.g. "%20" gives 32 and is stored as one
          // byte; both pre-increments move i past the escape.
          int byteValue = Integer.valueOf(new StringBuilder().append(str.charAt(++i)).append(str.charAt(++i)).toString(), 16);
          bytes[count++] = (byte) (byteValue);
        } else {
          // A plain char is cast to a byte, which keeps only its low 8 bits; that is exact for
          // ASCII path characters.
          bytes[count++] = (byte) c;
        }
      }
      // Decoding all collected bytes at once lets a multi-byte UTF-8 sequence such as "%C3%A9"
      // form a single character.
      return new String(bytes, 0, count, "utf-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java platform must support, so this wrap only satisfies the
      // checked exception.
      throw new RuntimeException(e);
    }
  }

  public static File getLocation() {
    return getClassLocation(AgentLocator.class);
  }

  @NotNull
  public static File getClassLocation(@NotNull Class aClass) {
    // Absolute resource path of the class file, e.g. "/com/alvero/launch/AgentLocator.class".
    String classPath = "/" + aClass.getName().replace('.', '/') + ".class";
    // A leading slash makes getResource resolve the name from the class-path root, whatever the
    // class's package.
    URL url = aClass.getResource(classPath);
    String filePath = url.getPath();
    // Cutting the class path suffix leaves the root, e.g.
    // "file:/opt/x/lib/a.jar!/com/alvero/launch/AgentLocator.class" becomes
    // "file:/opt/x/lib/a.jar!".
    String res = filePath.substring(0, filePath.length() - classPath.length());
    if ("jar".equals(url.getProtocol())) {
      // A jar URL path ends with '!' after the jar file, so cutting at the last '!' gives
      // "file:/opt/x/lib/a.jar".
      res = res.substring(0, res.lastIndexOf('!'));
    }
    if (res.startsWith("file:")) {
      // Drops the scheme left inside jar URL paths, e.g. giving "/opt/x/lib/a.jar", which is then
      // percent-decoded.
      res = res.substring("file:".length(), res.length());
    }
    return new File(decodePath(res)).getAbsoluteFile();
  }

  public static boolean isLocationDirectory() {
    // True when classes are loaded from a directory rather than from a jar.
    return getLocation().isDirectory();
  }

  /**
   * The install directory is two levels above a jar location, e.g. <install>/lib/x.jar gives
   * <install>, and one level above a directory location, e.g. <install>/classes gives <install>.
   */
  public static File getInstallDir() {
    File location = getLocation();
    File libDir = location.isFile() ? location.getParentFile() : location;
    return libDir.getParentFile();
  }

  @NotNull
  public static File getInstallFile(String path) {
    // Every call re-derives the install directory from the class URL; nothing is cached.
    return new File(getInstallDir(), path);
  }

  public static String getInstallPath(String path) {
    return getInstallFile(path).getAbsolutePath();
  }

  /**
   * Reports the bitness of the running JVM, not of the machine; compare isMachine64Bit.
   */
  public static boolean isDataModel64() {
    return "64".equals(System.getProperty("sun.arch.data.model"))
        || "amd64".equals(System.getProperty("os.arch"));
  }

  /**
   * Cached result of isMachine64Bit; null until the first call finishes.
   */
  private static Boolean is64Bit;

  public static boolean isMachine64Bit() {
    if (is64Bit != null) {
      return is64Bit;
    }
    if (AgentSettings.isWindows) {
      is64Bit = Natives.is64BitMachine();
    } else if (AgentSettings.isLinux || AgentSettings.isFreeBsd) {
      // Preset to false so a failed command, an unparsable line or empty output leaves the machine
      // treated as 32-bit.
      is64Bit = false;
      try {
        Process p = Runtime.getRuntime().exec("/usr/bin/getconf LONG_BIT");
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
          String bitness = in.readLine();
          if (bitness != null) {
            // getconf prints the width of a C long, e.g. "64"; any non-numeric text throws inside
            // the try and leaves false.
            is64Bit = Integer.parseInt(bitness) == 64;
          }
        } finally {
          in.close();
        }
      } catch (Exception ignore) {
      }
    } else if (AgentSettings.isMacOsX) {
      is64Bit = true;
    } else if (AgentSettings.isSunOs) {
      is64Bit = isDataModel64()
          || System.getProperty("os.arch").startsWith("sparc")
          || System.getProperty("sun.cpu.isalist").contains("amd64");
    } else if (AgentSettings.isHpUx) {
      is64Bit = true;
    } else if (AgentSettings.isAix) {
      is64Bit = true;
    } else {
      // An OS not matched above throws, and the cache stays null, so the next call repeats the
      // check.
      throw new UnexpectedValueException(AgentSettings.osName);
    }
    return is64Bit;
  }

  @NotNull
  public static Bitness getArchitecture(int pid) {
    // On a 32-bit machine every process is 32-bit, so the native query is skipped.
    if (!isMachine64Bit()) {
      return Bitness._32;
    }
    // Only 32 and 64 map to a bitness; any other value gives UNKNOWN.
    int type = Natives.getProcessType(pid);
    if (type == 32) {
      return Bitness._32;
    }
    if (type == 64) {
      return Bitness._64;
    }
    return Bitness.UNKNOWN;
  }

  @NotNull
  public static String getAgentOption(@NotNull String agentPath, @Nullable String options) {
    StringBuilder sb = new StringBuilder(256);
    sb.append("-agentpath:");
    sb.append(agentPath);
    // Null or empty options omit the '=', e.g. "-agentpath:/p/lib.so"; options "a=1" give
    // "-agentpath:/p/lib.so=a=1".
    if (options != null && !options.isEmpty()) {
      sb.append('=');
      sb.append(options);
    }
    return sb.toString();
  }

  /**
   * Cached result of checkVfpAbi; null until the first call.
   */
  private static Boolean vfpHardFloat;

  private static boolean checkVfpAbi() {
    if (vfpHardFloat != null) {
      return vfpHardFloat;
    }
    // Preset to false so any failure to run or read readelf selects a soft-float library.
    vfpHardFloat = false;
    try {
      Process p = Runtime.getRuntime().exec("readelf -A " + System.getProperty("java.home") + "/bin/java");
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      try {
        for (; ; ) {
          String line = in.readLine();
          if (line == null) {
            break;
          }

          // readelf -A lists the ARM attributes of the running java binary; this tag marks the
          // hard-float argument convention.
          if (line.contains("Tag_ABI_VFP_args: VFP registers")) {
            vfpHardFloat = true;
            break;
          }
        }
      } finally {
        in.close();
      }
    } catch (Exception ex) {
      // ignore
    }
    return vfpHardFloat;
  }

  /**
   * Cached result of isArmV7; null until the first call.
   */
  private static Boolean armV7;

  private static boolean isArmV7() {
    if (armV7 != null) {
      return armV7;
    }
    armV7 = false;
    try {
      // All lines of /proc/cpuinfo are joined and searched for "ARMv7"; an unreadable file leaves
      // false.
      armV7 = Strings.join(FileUtils.readLines(new File("/proc/cpuinfo"))).contains("ARMv7");
    } catch (Exception e) {
      // ignore
    }
    return armV7;
  }

  public static String getAgentLibraryPath(boolean is64bit) {
    {
      // A non-empty value of this system property overrides every platform choice below and is
      // made absolute.
      String customPath = System.getProperty("yjp.agent.path", "");
      if (!customPath.isEmpty()) {
        return new File(customPath).getAbsolutePath();
      }
    }
    if (AgentSettings.isWindows) {
      if (is64bit) {
        return getInstallPath("bin\\win64\\ynpagent.dll");
      }
      return getInstallPath("bin\\win32\\ynpagent.dll");
    } else if (AgentSettings.isLinux) {
      if (AgentSettings.isArm) {
        // Hard-float is tested first, then ARMv7; any other ARM falls to the ARMv5 soft-float
        // build.
        if (checkVfpAbi()) {
          return getInstallPath("bin/linux-armv7-hf/libyjpagent.so");
        }
        if (isArmV7()) {
          return getInstallPath("bin/linux-armv7-sf/libyjpagent.so");
        }
        return getInstallPath("bin/linux-armv5-sf/libyjpagent.so");
      } else if (AgentSettings.isPpc) {
        if (is64bit) {
          return getInstallPath("bin/linux-ppc-64/libyjpagent.so");
        }
        return getInstallPath("bin/linux-ppc-32/libyjpagent.so");
      }
      if (is64bit) {
        return getInstallPath("bin/linux-x86-64/libyjpagent.so");
      }
      return getInstallPath("bin/linux-x86-32/libyjpagent.so");
    } else if (AgentSettings.isFreeBsd) {
      if (is64bit) {
        return getInstallPath("bin/freebsd-x86-64/libyjpagent.so");
      }
      return getInstallPath("bin/freebsd-x86-32/libyjpagent.so");
    } else if (AgentSettings.isSunOs) {
      // On Solaris the CPU family comes from os.arch, while the bitness comes from the argument.
      if (System.getProperty("os.arch").startsWith("sparc")) {
        if (is64bit) {
          return getInstallPath("bin/solaris-sparc-64/libyjpagent.so");
        }
        return getInstallPath("bin/solaris-sparc-32/libyjpagent.so");
      }
      if (is64bit) {
        return getInstallPath("bin/solaris-x86-64/libyjpagent.so");
      }
      return getInstallPath("bin/solaris-x86-32/libyjpagent.so");
    } else if (AgentSettings.isHpUx) {
      if (is64bit) {
        return getInstallPath("bin/hpux-ia64-64/libyjpagent.so");
      }
      return getInstallPath("bin/hpux-ia64-32/libyjpagent.so");
    } else if (AgentSettings.isAix) {
      if (is64bit) {
        return getInstallPath("bin/aix-ppc-64/libyjpagent.so");
      }
      return getInstallPath("bin/aix-ppc-32/libyjpagent.so");
    } else if (AgentSettings.isMacOsX) {
      // A single library is used on macOS, so is64bit is ignored.
      return getInstallPath("bin/mac/libyjpagent.jnilib");
    } else {
      // Reached for any OS flag not handled above.
      throw new RuntimeException();
    }
  }

  @NotNull
  public static String getDcExecutablePath() {
    // The executable sits beside the library chosen for the machine's bitness, with ".exe" only on
    // Windows.
    return new File(getAgentLibraryPath(isMachine64Bit())).getParent() + File.separator +
        (AgentSettings.isWindows ? "yjp_dc.exe" : "yjp_dc");
  }

  public static String getCopiedAgentPath(boolean is64bit) {
    String path = getAgentLibraryPath(is64bit);
    // A copy is made only when the path contains a space or the force-copy property is exactly
    // "true"; otherwise the original path is returned.
    if (!path.contains(" ") && !"true".equals(System.getProperty("yjp.force.agent.copy"))) {
      return path;
    }
    File file = new File(path);
    String agentFileName = file.getName();
    byte[] bytes;
    try {
      bytes = FileUtils.readBytes(file);
    } catch (IOException e) {
      throw new PresentableException("Cannot access the profiler agent file: " + FileUtils.getNormalizedPath(file), e);
    }
    String dirPath;
    if (AgentSettings.isWindows) {
      String programDataPath = Strings.notNull(System.getenv("PROGRAMDATA"));
      // On Windows the copy goes under ProgramData, or under the system drive root when that
      // variable is unset, empty or itself contains a space.
      if (programDataPath.isEmpty() || programDataPath.contains(" ")) {
        String systemDrive = System.getenv("SystemDrive");
        dirPath = systemDrive + "\\AlveRo";
      } else {
        dirPath = programDataPath + "\\AlveRo";
      }
    } else {
      dirPath = AgentSettings.ynpDir.getAbsolutePath();
    }
    // The copy directory must also be free of spaces, or no usable path exists and the user is
    // told to reinstall.
    if (dirPath.contains(" ")) {
      throw new PresentableException("Cannot compose agent path: both the profiler installation directory "
        + " and \"" + dirPath + "\" have space characters in their paths.\n"
        + "Re-install the profiler to a directory without space characters in its path.");
    }
    File dir = new File(dirPath);
    FileUtils.makeDirectories(dir);
    // The name joins the base name, version, bitness and CRC of the bytes, then the extension, so
    // a changed library gets a new name and an older copy is never overwritten.
    String copyFileName = FileUtils.stripExtension(agentFileName)
      + "_"
      + AgentSettings.version
      + (is64bit ? "_64_" : "_32_")
      + crc32Hex(bytes)
      + FileUtils.getExtension(agentFileName);
    File copy = new File(dir, copyFileName);
    // An existing file with this name is reused as is, since its name already encodes version,
    // bitness and CRC.
    if (!copy.exists()) {
      try {
        FileUtils.copyFile(file, copy);
      } catch (IOException e) {
        throw new PresentableException("Cannot copy the agent to " + FileUtils.getNormalizedPath(copy), e);
      }
    }
    return copy.getAbsolutePath();
  }

  private static String crc32Hex(@NotNull byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data);
    // CRC32 yields a 32-bit checksum held in a long, rendered here as hex of width 8.
    return Strings.toHex(crc.getValue(), 8);
  }

  private AgentLocator() {
  }

  @NotNull
  public static ClassLoader createToolsClassLoader(@Nullable ClassLoader parent) throws Exception {
    File location = getLocation();
    // The agent jar is passed only when classes come from a jar; a directory location gives null.
    File agentFile = location.isFile() ? location : null;

    File toolsFile = null;
    {
      // Check bootclasspath first
      String bootCp = System.getProperty("sun.boot.class.path");
      if (bootCp != null) {
        for (String pathEntry : bootCp.split(File.pathSeparator)) {
          String slashPath = pathEntry.replace(File.separatorChar, '/');
          // Separators are normalized to '/' so the suffix test also matches Windows paths; rt.jar
          // in <jdk>/jre/lib puts tools.jar in <jdk>/lib.
          if (slashPath.endsWith("/jre/lib/rt.jar")) {
            // E.g. /usr/jdk/jre/lib/rt.jar gives /usr/jdk/jre/lib/../../lib/tools.jar,
            // canonicalized to /usr/jdk/lib/tools.jar.
            File file = new File(new File(pathEntry).getParentFile(), "../../lib/tools.jar").getCanonicalFile();
            if (file.isFile()) {
              toolsFile = file;
              break;
            }
          }
        }
      }
    }
    // Falls back to lib/tools.jar in the install directory; if neither exists the loader receives
    // null.
    if (toolsFile == null) {
      File file = AgentLocator.getInstallFile("lib/tools.jar");
      if (file.isFile()) {
        toolsFile = file;
      }
    }
    return new JarClassLoader(agentFile, toolsFile, parent);
  }

  public static File getUiIniFile() {
    return getInstallFile("bin/ui.ini");
  }
}

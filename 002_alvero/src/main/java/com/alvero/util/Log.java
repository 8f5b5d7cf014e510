/*
 * Writes error and info messages to a native log file and, in some cases, echoes them to the
 * console. Every public entry point ends in writeLog, which first writes a block of product, JVM,
 * system-property and environment information once, then the message prefixed by the first class
 * on the call stack outside this one. Console output depends on internalDebug, set once from a
 * system property, and for errors also on running under Windows.
 */
package com.alvero.util;

import com.alvero.Natives;
import com.alvero.PlatformInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public final class Log
{
  /**
   * True only when the system property holds exactly "true"; any other value, or no property,
   * leaves it false.
   */
  private static final boolean internalDebug;


  static
  {
    String yjpInternal = System.getProperty("yjp.internal");

    internalDebug = "true".equals(yjpInternal);
  }


  /* Is only done if anything is logged */
  private static boolean environmentLogged = false;


  private Log()
  {
  }


  public static void errorWithStack(String message)
  {
    // The new Throwable is never thrown; it only captures the current stack so the trace shows
    // where the error was logged.
    logError(message, new Throwable());
  }


  public static void error(String message)
  {
    logError(message, null);
  }


  public static void errorThrowable(Throwable e)
  {
    logError("", e);
  }


  public static void logError(String message, Throwable throwable)
  {
    // With a throwable, its trace follows the message on a new line, e.g. "error: disk full" then
    // the exception and its frames.
    message = "error: " + message +
      (throwable != null ? "\n" + Util.stackTraceToString(throwable) : "");

    if (PlatformInfo.isWindows || internalDebug) {
      System.err.println("----------");
      System.err.println(message);
      System.err.println("----------");
    }

    writeLog(message);
  }


  public static String getSystemInfo()
  {
    return "Product: "
        + PlatformInfo.productName
        + " - built on "
        + PlatformInfo.buildStamp
        + "\nJDK: "
        + System.getProperty(PlatformInfo.javaVersionKey, "unknown")
        + "\nVM: "
        + System.getProperty(PlatformInfo.vmNameKey, "unknown")
        + "\nVendor: "
        + System.getProperty(PlatformInfo.javaVendorKey, "unknown")
        + "\nOS: "
        + System.getProperty(PlatformInfo.osNameKey, "unknown")
        + "\nOS version: "
        + System.getProperty(PlatformInfo.osVersionKey, "unknown")
        + "\nOS arch: "
        + System.getProperty(PlatformInfo.osArchKey, "unknown")
        + "\nDate and time: "
        + new Date();
  }


  private static String joinEnvironment(String delim)
  {
    ArrayList<String> lines = new ArrayList<String>();
    final Map<String, String> env = System.getenv();
    for (final Map.Entry<String, String> entry : env.entrySet()) {
      final String key = entry.getKey();

      // Keys beginning with "=" are left out of the listing.
      if (key.startsWith("=")) {
        continue;
      }
      String value = entry.getValue();
      lines.add("  " + key + "=" + value);
    }

    // Sorting the "  key=value" strings orders entries by key; every line, the last one included,
    // is followed by delim.
    Collections.sort(lines);

    StringBuilder builder = new StringBuilder();

    for (String line : lines) {
      builder.append(line);
      builder.append(delim);
    }

    return builder.toString();
  }


  private static String joinProperties(String delim)
  {
    ArrayList<String> lines = new ArrayList<String>();
    final Properties props = System.getProperties();
    for (final Object o : props.entrySet()) {
      final Map.Entry entry = (Map.Entry) o;
      final String key = (String) entry.getKey();
      // Concatenating with "" turns a non-string or null value into text instead of failing a
      // cast.
      String value = "" + entry.getValue();
      lines.add("  " + key + "=" + value);
    }

    Collections.sort(lines);

    StringBuilder builder = new StringBuilder();

    for (String line : lines) {
      builder.append(line);
      builder.append(delim);
    }

    return builder.toString();
  }


  private static void writeSystemInfo()
  {
    // The flag is set only after the block has been written, so later calls skip it and the block
    // appears once, ahead of the first message.
    if (environmentLogged)
      return;

    Natives.messageToLogFile("\n---------------------------------------------------------------------\n"
        + getSystemInfo()
        + "\nProperties:\n"
        + joinProperties("\n")
        + "Environment:\n"
        + joinEnvironment("\n")
        + "---------------------------------------------------------------------\n\n");

    environmentLogged = true;
  }


  public static void writeLog(String message)
  {
    writeSystemInfo();
    Natives.messageToLogFile(getCallerClassName() + ": " + message);
  }


  public static void logThrowable(Throwable throwable)
  {
    writeLog(Util.stackTraceToString(throwable));
  }


  public static void logInfo(String message)
  {
    if (message == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (internalDebug) {
      System.out.println(message);
    }

    writeLog(message);
  }


  public static void printThrowable(Throwable e)
  {
    String stackTrace = Util.stackTraceToString(e);
    if (internalDebug) {
      System.out.println(stackTrace);
    }

    writeLog(stackTrace);
  }


  private static String getCallerClassName()
  {
    final StackTraceElement[] stackTraceElements = new Exception().getStackTrace();

    // Element 0 is this method, so its class is Log; the loop returns the first frame from another
    // class, which is the code that called into Log. If every frame belongs to Log, a placeholder
    // is returned.
    final String logClassName = stackTraceElements[0].getClassName();

    for (StackTraceElement el : stackTraceElements) {
      final String otherClassName = el.getClassName();

      if (!logClassName.equals(otherClassName)) {
        return otherClassName;
      }
    }

    return "<unknown caller>";
  }

}

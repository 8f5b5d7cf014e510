/*
 * Reads launcher options from the static args array. That array must be set before any method here
 * runs; otherwise the methods fail with NullPointerException. Value options use name=value and
 * fall back to an environment variable; mode flags match only the first argument.
 */
package com.alvero.launch;

import com.alvero.runtime.Quoter;
import com.alvero.util.Strings;

public final class LaunchArgs {
  public static String[] args;
  
  public static int getIdePort() {
	    return getIntArg("-ideport");
  }
	  
	  
  public static int getAgentPort() {
	    return getIntArg("-agentport");
  }
  
  /**
   * "-sessionid=42" gives 42 and a non-numeric value gives -1; an absent option throws
   * IllegalStateException from getStringArg, which the catch does not handle.
   */
  public static long getSessionId() {
    try {
      return Long.parseLong(getStringArg("-sessionid"));
    } catch (NumberFormatException e) {
      return -1L;
    } 
  }
  
  public static String getSnapshotDir() {
    return Strings.normalize(Quoter.unquote(getStringArg("-snapshotdir")));
  }
  
  public static String getOpenFile() {
    // The loop stops one short of the end so that "-open" as the last argument yields null instead
    // of an index error.
    for (int i = 0; i < args.length - 1; i++) {
      if ("-open".equals(args[i])) return args[i + 1]; 
    } 
    return null;
  }
  
  /**
   * As with getSessionId, -1 is returned only for unparsable values; an absent option still
   * throws.
   */
  private static int getIntArg(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
    try {
      return Integer.parseInt(getStringArg(name));
    } catch (NumberFormatException e) {
      return -1;
    } 
  }
  
  // reads "name=value" from the arguments, else the YJP_UI_* environment variable
  private static String getStringArg(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
    String prefix = name + "=";
    for (String arg : args) {
      if (arg.startsWith(prefix)) {
        return arg.substring(prefix.length());
      } 
    } 
    // The variable name keeps the leading dash as an underscore, so "-ideport" is looked up as
    // YJP_UI__IDEPORT.
    String str = Strings.emptyToNull(System.getenv("YJP_UI_" + name.replace('-', '_').toUpperCase()));
    if (str != null) return str; 
    throw new IllegalStateException("Method must not return null");
  }
  
  private static boolean isFirstArg(String name) {
    if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null"); 
    // Only args[0] is compared, so a flag anywhere else is ignored.
    return (args.length > 0 && name.equals(args[0]));
  }
  
  /**
   * Constant false whatever the arguments.
   */
  public static boolean isBatchMode() {
    return false;
  }
  
  public static boolean isAttach() {
    return isFirstArg("-attach");
  }
  
  public static boolean isReuse() {
    return isFirstArg("-reuse");
  }
  
  public static boolean isCreateIndex() {
    return isFirstArg("-create-index");
  }
  
  public static boolean isReserved() {
    return false;
  }
  
  public static boolean isExtractPerformanceSnapshot() {
    return isFirstArg("-extract-performance-snapshot");
  }
  
  public static boolean isExport() {
    return isFirstArg("-export");
  }
  
  public static boolean isEnumClrProcesses() {
    return isFirstArg("-enum-clr-processes");
  }
}

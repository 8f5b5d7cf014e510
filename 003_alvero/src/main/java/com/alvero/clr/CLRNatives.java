/*
 * Java entry points to native routines, loaded before first use, plus helpers that mirror each
 * registry change into both Windows registry views through Natives. Every helper applies the same
 * operation twice, once per view, so both views stay in step.
 */
package com.alvero.clr;

import com.alvero.Natives;

/**
 * The native library must be loaded before any native method here runs, so the static block calls
 * loadNativeLibrary first.
 */
public final class CLRNatives {
  static {
    Natives.loadNativeLibrary();
  }
  
  /**
   * These four natives are synchronized on the class, so Java callers run them one at a time.
   */
  public static synchronized native boolean startIIS();
  
  public static synchronized native boolean stopIIS();
  
  public static synchronized native boolean isIISRunning();
  
  public static synchronized native boolean isIISInstalled();
  
  public static native boolean isDllRegistered(String paramString, boolean paramBoolean);
  
  public static native String[] getAssemblyProbeErrorsAndTypeNames(String paramString);
  
  public static native String getProfilerGUID();
  
  public static native String getManagedProcesses();
  
  public static native String attach(int pid);
  
  /**
   * For the product key, the key is created in both views before the value is set; for any other
   * key it is not created here.
   */
  public static void writeRegString(String key, String name, String value) {
    // the product's own key may not exist yet in either registry view
    if ("SOFTWARE\\YNP".equals(key)) {
      Natives.createWinRegKey(key, true);
      Natives.createWinRegKey(key, false);
    } 
    Natives.setWinRegStringValue(key, name, value, true);
    Natives.setWinRegStringValue(key, name, value, false);
  }
  
  /**
   * Integer counterpart of writeRegString, with the same creation step and the same write to both
   * views.
   */
  public static void writeRegInt(String key, String name, int value) {
    if ("SOFTWARE\\YNP".equals(key)) {
      Natives.createWinRegKey(key, true);
      Natives.createWinRegKey(key, false);
    } 
    Natives.setWinRegIntValue(key, name, value, true);
    Natives.setWinRegIntValue(key, name, value, false);
  }
  
  /**
   * Removes the value from both views and never creates or deletes a key.
   */
  public static void deleteRegValue(String key, String name) {
    Natives.deleteWinRegValue(key, name, true);
    Natives.deleteWinRegValue(key, name, false);
  }
  
  public static native String getVSPluginExchangeData();
  
  public static native void setVSPluginExchangeData(String data);
  
  public static native int exec(String paramString1, String paramString2, String paramString3);

}

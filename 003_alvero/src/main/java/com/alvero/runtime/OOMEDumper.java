/*
 * Reads, turns on, and triggers HotSpot heap dumps through the platform MBean server, calling the
 * diagnostic MBean's getVMOption, setVMOption and dumpHeap operations by name. The static flag
 * ourBeanExists is shared by getStatus, enable and the two option helpers: any failed lookup or
 * set clears it. Nothing sets it back to true, so afterwards getStatus answers -1 and enable does
 * nothing for the rest of the process.
 */
package com.alvero.runtime;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

public final class OOMEDumper {
  private static final String OBJECT_NAME = "com.sun.management:type=HotSpotDiagnostic";

  private static final String OPTION_HEAP_DUMP_ON_OOM = "HeapDumpOnOutOfMemoryError";

  // cleared once the diagnostic MBean turns out to be unavailable
  private static boolean ourBeanExists = true;

  /**
   * @return -1 if OOME Dumper MBean is not supported, 0 if OOME dumper is disabled, 1 if OOME dumper is enabled.
   */
  public static int getStatus() {
    if (!ourBeanExists) {
      return -1;
    }
    // A value other than "true" or "false", including the null returned when the MBean call
    // throws, is taken to mean the MBean is unusable.
    String s = getVMOption(OPTION_HEAP_DUMP_ON_OOM);
    if ("true".equals(s)) {
      return 1;
    } else if ("false".equals(s)) {
      return 0;
    } else {
      ourBeanExists = false;
      return -1;
    }
  }

  public static void enable() {
    if (!ourBeanExists) {
      return;
    }
    setVMOption(OPTION_HEAP_DUMP_ON_OOM, "true");
  }

  private static String getVMOption(String optionName) {
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName mbean = new ObjectName(OBJECT_NAME);
      // The operation returns composite data whose "value" item holds the option setting as a
      // string.
      CompositeDataSupport attr = (CompositeDataSupport) server.invoke(mbean, "getVMOption", new Object[]{optionName}, new String[]{
              String.class.getName()
      });
      return (String) attr.get("value");
    } catch (Throwable e) {
      // Any Throwable, not only a JMX error, counts as the MBean being absent.
      ourBeanExists = false;
      return null;
    }
  }

  private static void setVMOption(String optionName, String optionValue) {
    try {
      ObjectName mbean = new ObjectName(OBJECT_NAME);
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      server.invoke(mbean, "setVMOption", new Object[]{optionName, optionValue}, new String[]{
              String.class.getName(), String.class.getName()
      });
    } catch (Throwable e) {
      ourBeanExists = false;
    }
  }

  @SuppressWarnings({"FileEqualsUsage", "ResultOfMethodCallIgnored"})
  public static void dumpHeap(String heapDumpPath) throws Exception {
    File heapDump = new File(heapDumpPath);
    // The HotSpot dumpHeap operation fails when the target file already exists, so an old dump at
    // the same path is removed first.
    if (heapDump.exists()) {
      heapDump.delete();
    }
    final ObjectName mbean = new ObjectName(OBJECT_NAME);
    final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    // Passing false for the live flag dumps every object in the heap, not only reachable ones;
    // failures here go to the caller and leave ourBeanExists untouched.
    server.invoke(mbean, "dumpHeap", new Object[]{heapDumpPath, Boolean.FALSE}, new String[]{String.class.getName(), boolean.class.getName()});
  }

}

/*
 * The startup entry point for the UI process. main runs its checks in order: an optional debug
 * crash timer, headless detection, OS support, minimum Java version and a VM-name test. It then
 * stores the arguments, sets the Metal theme, builds a class loader through AgentLocator over the
 * system loader, and starts a thread that reflectively calls Main1.entry through that loader.
 * Fatal problems go through reportFatal, which prints the message and then either exits or shows a
 * dialog. mainMac also creates a /tmp marker file named with the PID; a daemon deletes it after a
 * delay, and exitApp deletes it on exit.
 */
package com.alvero;

import com.alvero.launch.AgentLocator;
import com.alvero.launch.LaunchArgs;
import com.alvero.util.Asserts;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

import sun.misc.Unsafe;

/** Class-loader isolation. */
public final class Main
{
	/**
	 * Set only by createRespawnMarker. It stays null when the process starts through plain main,
	 * and deleteMarker then does nothing.
	 */
	private static File markerFile;
  
  /**
   * The marker is created before main runs, so it exists during all the startup checks.
   */
  public static void mainMac(int pid) throws Exception {
    createRespawnMarker(pid);
    main(new String[0]);
  }

	public static void main(String args[]) throws Exception
	{
    {
      // The -1 default means the variable is unset or not an integer, and the crash block is
      // skipped. For example, YJP_FORCE_CRASH_SEC=5 with /tmp/yjp_force_crash present deletes the
      // file and crashes after 5000 ms, so the next start runs normally.
      final int forceCrashSecs = getEnvInt("YJP_FORCE_CRASH_SEC", -1);
      if (forceCrashSecs >= 0) {
        // crash only if the marker file exists; the marker is consumed
        final File fileMarker = new File("/tmp/yjp_force_crash");
        if (fileMarker.exists()) {
          fileMarker.delete();
          // schedule the crash after X seconds
          startDaemon("YJP-Crash-Emulator(For Debug)", new Runnable() {
            public void run() {
              // After the delay, reads an int at an invalid native address through Unsafe.
              // Reflection failures are swallowed, so in that case the thread simply ends.
              sleepMillis(forceCrashSecs * 1000);
              try {
                Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Unsafe unsafe = (Unsafe) unsafeField.get(null);
                unsafe.getInt(1L);
              } catch (Exception ex) {
              }
            }
          });
        }
      }
    }

    boolean headless;
    try {
      // If the check itself throws, a display is assumed and startup continues as a GUI start.
      headless = GraphicsEnvironment.isHeadless();
    } catch (Throwable e) {
      headless = false;
    }
    String firstArg = (args.length > 0) ? args[0] : "";
    if ("-integrate".equals(firstArg)) {
    }
    if ("-attach".equals(firstArg)) {
    }
    // These four commands never need a display, so they are forced headless and skip the display
    // check.
    boolean isRealHeadlessOperation = ("-create-index".equals(firstArg)) 
      || ("-extract-performance-snapshot".equals(firstArg))
      || ("-snapshot2hprof".equals(firstArg))
      || ("-export".equals(firstArg))
      ;
    // Any other first argument, or none, is a GUI start. Without a display it prints the message
    // and returns before anything else is set up.
    if (isRealHeadlessOperation) {
      headless = true;
    } else {
      // a GUI SW, check if we actually can open a Window
      if (headless) {
        // if headless[= no display] print the report
        final String message = 
          "Cannot start the profiler UI: display is not available on this machine.\n\n"
          + "To run the profiler UI on this machine, export DISPLAY variable. Refer to XWindow documentation for detail.\n\n"
          + "Instead of running the profiler UI on this machine, consider the following scenario that may be more appropriate in your case:\n\n"
          + "1. You have a Java EE server hosted on this machine\n"
          + "2. You run the profiler UI on another machine (i.e. on your workstation) to remotely profile the server\n\n"
          + "If this is what you need, run console version of Java EE server integration wizard. Read more: "
          + "http://www.acme.example/docs/java/help/profiling_j2ee_remote.jsp";
        System.out.println(message);
        return;
      }
    }

    // Only these seven OS flags count as supported; any other os.name is rejected.
    if (AgentSettings.isWindows
        || AgentSettings.isLinux
        || AgentSettings.isSunOs
        || AgentSettings.isFreeBsd
        || AgentSettings.isHpUx
        || AgentSettings.isAix
        || AgentSettings.isMacOsX)
    {
      // supported
    }
    else {
      String message = new StringBuilder()
        .append(AgentSettings.productName).append(" cannot run under ").append(AgentSettings.osName).append(".\n")
        .append("This version supports Windows, Linux, Mac OS X, Solaris, FreeBSD, HP-UX, AIX.\n")
        .toString();
      
      // In a GUI start reportFatal only queues the dialog, so this return stops main from starting
      // anything else meanwhile.
      reportFatal(headless, message);
      return;
    }
    
    if (!AgentSettings.isJava6OrNewer) {
      Asserts.fail();
    }

    {
      String vmName = System.getProperty("java.vm.name");
      // A case-insensitive substring test on java.vm.name; a missing property skips the check.
      if (vmName != null && vmName.toLowerCase().contains("jrockit")) {
        String message = AgentSettings.productName + " cannot run on JRockit.\n" +
                         "Please run the profiler UI with Oracle Java instead.\n" +
                         "\n" +
                         "Note: you _can_ profile applications running on JRockit -\n" +
                         "only the profiler UI itself cannot run on JRockit.";
        reportFatal(headless, message);
        exitApp(1);
      }
    }

    
    // Stored in LaunchArgs before the startup thread starts, so code loaded through the new class
    // loader can read the arguments.
    LaunchArgs.args = args;

    {
      try {
        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
      } catch (Throwable e) {
      }
    }

    final ClassLoader loader = AgentLocator.createToolsClassLoader(ClassLoader.getSystemClassLoader());

    try {
      // Swing looks up UI delegate classes through the loader stored under the "ClassLoader" key
      // of its UI defaults. A failure here is ignored.
      UIManager.getDefaults().put("ClassLoader", loader);
    } catch (Throwable e) {
      // ignore
    }

    final Thread mainThread = new Thread("YJP Startup") {
      public void run() {
        try {
          // Main1 is loaded and initialized through the new loader rather than Main's own, so its
          // references resolve against that loader. entry must be a static method with no
          // parameters; setAccessible lets it be non-public. Failures are only printed, because
          // main has already returned by then.
          Class cls = Class.forName("com.alvero.Main1", true, loader);
          Method m = cls.getDeclaredMethod("entry", new Class[0]);
          m.setAccessible(true);
          m.invoke(null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    // The context loader is set before start, so code on this thread that asks for the context
    // class loader gets the same loader.
    mainThread.setContextClassLoader(loader);
    mainThread.start();
	}
  
  /**
   * Prints the message in both cases. A headless start exits with 1 at once; otherwise the exit
   * happens on the event thread after the dialog is dismissed.
   */
  private static void reportFatal(boolean headless, String message) {
    System.out.println(message);
    System.out.flush();
    if (headless) {
      exitApp(1);
    } else {
      showErrorDialog(message);
    }
  }
  
  private static void showErrorDialog(final String message) {
    try {
      // If the system look and feel cannot be set, no dialog is shown and the process exits with 1
      // immediately.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Throwable e) {
      exitApp(1);
      return;
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(null, message, AgentSettings.errorTitle, JOptionPane.ERROR_MESSAGE);
        exitApp(1);
      }
    });
  }

  private static void createRespawnMarker(int pid) {
    // The path is /tmp/yjp_ui_marker_ followed by the PID, for example /tmp/yjp_ui_marker_4242. An
    // existing file is truncated to empty, and a failure to create it is ignored.
    markerFile = new File("/tmp/yjp_ui_marker_" + pid);
    try {
      new FileOutputStream(markerFile).close();
    } catch (IOException ex) {
      // ignore
    }
    startDaemon("YJP-Respawn-Marker-Eraser", new Runnable() {
      public void run() {
        // The default lifetime is 10 seconds; YJP_RESPAWN_SEC=3 deletes the marker after 3000 ms.
        // An earlier exit deletes it through exitApp.
        sleepMillis(1000 * getEnvInt("YJP_RESPAWN_SEC", 10));
        deleteMarker();
      }
    });
  }

  private static void sleepMillis(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // ignore
    }
  }

  /**
   * An unset variable gives null, which parseInt rejects just like non-numeric text, so both cases
   * return the default.
   */
  private static int getEnvInt(String envVarName, int defaultValue) {
    try {
      return Integer.parseInt(System.getenv(envVarName));
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  private static void startDaemon(String name, Runnable runnable) {
    Thread th = new Thread(runnable, name);
    th.setDaemon(true);
    th.start();
  }
  
  /**
   * Deletes the marker before exiting, since System.exit also stops the daemon that would
   * otherwise erase it.
   */
  public static void exitApp(int exitCode) {
    deleteMarker();
    System.exit(exitCode);
  }
  
  private static void deleteMarker() {
    if (markerFile != null) {
      markerFile.delete();
    }
  }
}

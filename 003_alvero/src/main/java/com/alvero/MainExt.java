/*
 * A front launcher that checks the running Java version before handing off. Java 7 or newer
 * passes, and on Mac OS X so does a version starting with 1.6. Anything else prints an OS-specific
 * message, shows it in a dialog and exits with 1. On success it calls Main.main reflectively with
 * the same arguments, so Main is loaded only after the check passes.
 */
package com.alvero;

import java.lang.reflect.Method;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Class-loader isolation layer. */
public final class MainExt {

  public static void main(String args[]) throws Exception {

    if (AgentSettings.isJava7OrNewer || AgentSettings.isMacJava6) {
      // ok
    } else {
      String details;
      // The last branch covers every OS other than Windows and Mac OS X, and lists the order in
      // which the startup script searches for a Java runtime.
      if (AgentSettings.isWindows) {
        details = "Please install appropriate Java version via Java installer executable\n" +
                  "or make 'javaw' accessible from PATH.\n";
      } else if (AgentSettings.isMacOsX) {
        details = "Please make sure you have Java 6 installed,\n" +
                  "or download the profiler with bundled JRE.";
      } else {
        details =
          "The startup script yjp.sh sequentially tries to use:\n" +
          "\n" +
          " - JRE/JDK specified via environment variable YJP_JAVA_HOME\n" +
          " - system default Java\n" +
          " - JRE/JDK specified via environment variable JAVA_HOME\n" +
          " - 'java' in your current PATH\n" +
          "\n";
      }
      // The stated requirement matches the test above: Java 6 on Mac OS X, Java 7 elsewhere. For
      // example, "1.6.0_45" on Linux gives "cannot run on Java 1.6.0_45, it requires Java 7 or
      // newer."
      String message = AgentSettings.productName + " cannot run on Java " + AgentSettings.javaVersion + ",\n" +
                        (AgentSettings.isMacOsX ? "it requires Java 6 or newer." : "it requires Java 7 or newer.")
                        + "\n\n" +
                       details;
      printAndShowError(message);
      System.exit(1);
      return;
    }

    // Exceptions thrown by Main.main arrive wrapped in InvocationTargetException and propagate out
    // of this main.
    Method m = Class.forName("com.alvero.Main").getDeclaredMethod("main", new Class[]{String[].class});
    m.setAccessible(true);
    m.invoke(null, new Object[]{args});
  }

  private static void printAndShowError(final String message) {
    System.out.println(message);
    System.out.flush();
    showErrorDialogAndExit(message);
  }

  /**
   * If the system look and feel cannot be set, or the dialog cannot be shown, exit with 1 without a
   * dialog. Otherwise the exit happens on the event thread after the dialog closes, and the caller
   * waits for it.
   */
  private static void showErrorDialogAndExit(final String message) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          JOptionPane.showMessageDialog(null, message, AgentSettings.errorTitle, JOptionPane.ERROR_MESSAGE);
          System.exit(1);
        }
      });
    } catch (Throwable e) {
      System.exit(1);
    }
  }
}

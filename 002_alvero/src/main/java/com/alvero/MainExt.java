package com.alvero;

import java.lang.reflect.Method;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class MainExt {

    /**
     * Checks the Java version using only this class and PlatformInfo before Main is touched, so an
     * unsupported Java gets a message instead of a failed start.
     */
    public static void main(final String[] argv) throws Exception {
        if (!PlatformInfo.javaAtLeast6) {
            printAndShowFatal(describeVersionRequirement(false));
            return;
        }

        // Calls Main through reflection, so Main is not loaded until the version check has passed.
        Method method = Class.forName("com.alvero.Main").getDeclaredMethod("main", String[].class);
        method.setAccessible(true);
        // The argument array is wrapped in an Object[] so that invoke passes it as one String[]
        // argument and not as varargs.
        method.invoke(null, new Object[]{argv});
    }

    /**
     * When consoleMode is true, the message states the Java 6 minimum used by console modes.
     * Otherwise it states the Java 7-or-8 requirement of the UI.
     */
    public static String describeVersionRequirement(boolean consoleMode) {
        String hint;

        if (PlatformInfo.isWindows) {
            hint = "Please install appropriate Java version via Java installer executable\n" +
                    "or make 'javaw' accessible from PATH.\n";
        } else if (PlatformInfo.isMacOs) {
            hint = "Please make sure you have appropriate Java installed.\n";
        } else {
            // On platforms other than Windows and Mac OS, the hint lists the lookup order used by
            // the startup script.
            hint = "" +
                    "The startup script yjp.sh sequentially tries to use:\n" +
                    "\n" +
                    " - JRE/JDK specified via environment variable YJP_JAVA_HOME\n" +
                    " - system default Java\n" +
                    " - JRE/JDK specified via environment variable JAVA_HOME\n" +
                    " - 'java' in your current PATH\n" +
                    "\n";
        }

        if (consoleMode) {
            // Description for console CLI modes.
            return PlatformInfo.productName + " cannot run on Java " + PlatformInfo.javaVersion + ",\n" +
                    "it requires Java 6 or newer to perform the specified operation.\n" +
                    "\n" +
                    hint;
        } else {
            return PlatformInfo.productName + " cannot run on Java " + PlatformInfo.javaVersion + ",\n" +
                    "it requires Java 7 or Java 8.\n" +
                    "(Note: this is only to run the profiler itself. Profiled applications may run on Java 6 or newer.)\n" +
                    "\n" +
                    hint;
        }
    }

    private static void printAndShowFatal(String message) {
        System.out.println(message);
        System.out.flush();

        showFatalDialog(message);
    }

    /**
     * If the look and feel cannot be set, this exits with status 1 without a dialog. Otherwise it
     * exits with status 1 after the dialog is closed, or when it cannot be shown.
     */
    private static void showFatalDialog(final String message) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        JOptionPane.showMessageDialog(null, message, PlatformInfo.errorTitle, JOptionPane.ERROR_MESSAGE);
                    } finally {
                        System.exit(1);
                    }
                }
            });
        } catch (java.lang.Throwable e) {
            System.exit(1);
        }
    }
}

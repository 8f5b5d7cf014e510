/*
 * Main checks the launch environment and then hands off to either the attach wizard or the
 * profiler UI. It optionally arms a debug crash thread, then detects headless and console modes
 * from the first argument. Next it checks the Java version and operating system and stores the
 * arguments in LaunchArgs. Finally it starts the attach wizard or loads Main1 through a separate
 * class loader on its own thread. mainMac also creates a per-pid marker file, and markerFile is
 * the shared state that deleteMarker clears on every exit through exitProfiler. Checks that fail
 * end the process through exitWithMessage, which either prints the message and exits or shows an
 * error dialog.
 */
package com.alvero;

import com.alvero.integration.ProfilerStarter;
import com.alvero.launch.AgentLocator;
import com.alvero.launch.LaunchArgs;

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

@SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression"})
public final class Main {

    // This stays null unless mainMac ran, so for other entry points deleteMarker does nothing.
    private static File markerFile = null;

    // The marker is created and its eraser countdown starts before any startup checks run, so the
    // countdown covers the whole launch.
    public static void mainMac(int pid) throws Exception {
        // Schedule eraser first
        scheduleMarkerEraser(pid);

        main(new String[0]);
    }

    public static void main(final String[] args) throws Exception {

        // The default of -1 keeps the emulator off when the variable is missing or not a number. A
        // value of 0 or more arms it only if the trigger file exists, and that file is deleted so
        // the next launch does not arm it again.
        int crashDelaySec = getEnvInt("YJP_FORCE_CRASH_SEC", -1);
        if (crashDelaySec >= 0) {
            File crashScript = new File("/tmp/yjp_force_crash");
            if (crashScript.exists()) {
                crashScript.delete();
                // This daemon thread sleeps crashDelaySec seconds (for example, 5 becomes 5000 ms)
                // and then reads memory at address 1 through Unsafe. Any exception is swallowed.
                startDaemonThread("YJP-Crash-Emulator(For Debug)", new Runnable() {
                    public void run() {
                        sleepMillis(crashDelaySec * 1000);
                        try {
                            Field uField = Unsafe.class.getDeclaredField("theUnsafe");
                            uField.setAccessible(true);
                            Unsafe u = (Unsafe) uField.get(null);
                            u.getInt(1L);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }


        // Any Throwable from the headless check counts as "display available", so the GUI path is
        // tried.
        boolean headless;
        try {
            headless = GraphicsEnvironment.isHeadless();
        } catch (Throwable ignored) {
            headless = false;
        }

        boolean consoleOnlyMode = false;
        boolean attachMode = false;
        // Only the first argument picks the mode. For example, "-export" makes this a console app
        // run, and "-attach" also sets attachMode.
        String firstArg = args.length > 0 ? args[0] : "";
        if ("-attach".equals(firstArg)) {
            attachMode = true;
        }
        boolean consoleAppMode = consoleOnlyMode
                || attachMode
                || "-snapshot2hprof".equals(firstArg)
                || "-extract-performance-snapshot".equals(firstArg)
                || "-export".equals(firstArg);

        // Console modes and headless runs exit with a printed message instead of a dialog
        boolean errorIfHeadless = consoleAppMode || headless;

        // Unless consoleOnlyMode is set, this needs a Java version starting with 1.7 or 1.8. On
        // failure the message is printed, then the process exits with status 1 or shows a dialog.
        if ((consoleOnlyMode ? !PlatformInfo.javaAtLeast6 : !PlatformInfo.isJava7Or8)) {
            exitWithMessage(errorIfHeadless, MainExt.describeVersionRequirement(consoleOnlyMode));
            return;
        }

        // This is reached only by a plain UI launch without a display, so guidance is printed
        // instead of a dialog and the process exits with 1.
        if (!consoleAppMode && headless) {
            System.out.println(
                    "Cannot start the profiler UI: display is not available on this machine.\n" +
                    "\n" +
                    "To run the profiler UI on this machine, export DISPLAY variable. " +
                    "Refer to XWindow documentation for detail.\n" +
                    "\n" +
                    "Instead of running the profiler UI on this machine, consider the following " +
                    "scenario that may be more appropriate in your case:\n" +
                    "\n" +
                    "1. You have a Java EE server hosted on this machine\n" +
                    "2. You run the profiler UI on another machine (i.e. on your workstation) " +
                    "to remotely profile the server\n" +
                    "\n" +
                    "If this is what you need, use the console version of Java EE server integration wizard:" +
                    "https://profiler-docs.example/docs/java/help/profiling_j2ee_remote.jsp"
            );
            exitProfiler(1);
            return;
        }

        // The flags come from os.name prefixes in PlatformInfo. Any other OS ends the process
        // here.
        if (!(PlatformInfo.isWindows
                || PlatformInfo.isLinux
                || PlatformInfo.isSolaris
                || PlatformInfo.isFreeBsd
                || PlatformInfo.isHpUx
                || PlatformInfo.isAix
                || PlatformInfo.isMacOs)) {
            exitWithMessage(
                    errorIfHeadless,
                    PlatformInfo.productName + " cannot run under " + PlatformInfo.osName + ".\n" +
                    "This version supports Windows, Linux, Mac OS X, Solaris, FreeBSD, HP-UX, AIX.\n");
            return;
        }

        // The arguments are stored before any branch loads further code, so later code can read
        // them from LaunchArgs.
        LaunchArgs.args = args;

        if (consoleOnlyMode) {
            ProfilerStarter.runWizard();
            exitProfiler(0);
            return;
        }

        if (attachMode) {
            startAttachWizard(args);
            return;
        }

        try {
            // The theme is set before any Swing component exists. If it fails, the default theme
            // stays.
            MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
        } catch (Throwable ignored) {
        }

        // Main1 is loaded through this loader, and the loader is also stored under the
        // "ClassLoader" key in the UIManager defaults so Swing resolves UI delegate classes
        // through it.
        final ClassLoader loader = AgentLocator.createToolsClassLoader(ClassLoader.getSystemClassLoader());

        try {
            UIManager.getDefaults().put("ClassLoader", loader);
        } catch (Throwable ignored) {
        }

        // Main1 is found by name through the loader and its static no-argument entry() is called
        // reflectively. A failure is only printed, and main itself returns as soon as the thread
        // starts.
        Thread startupThread = new Thread("YJP Startup") {
            public void run() {
                try {
                    Class mainClass = Class.forName("com.alvero.Main1", true, loader);
                    Method method = mainClass.getDeclaredMethod("entry");
                    method.setAccessible(true);
                    method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Code in this thread that asks for the context class loader gets the same loader that
        // loaded Main1.
        startupThread.setContextClassLoader(loader);
        startupThread.start();
    }

    // In both cases the message goes to stdout first. console true exits with 1 at once, and false
    // shows the dialog before exiting.
    private static void exitWithMessage(boolean console, String message) {
        System.out.println(message);
        System.out.flush();
        if (console) {
            exitProfiler(1);
        } else {
            showErrorAndExit(message);
        }
    }

    // If the system look and feel cannot be set, this exits with 1 without a dialog. Otherwise the
    // modal dialog runs on the event thread and exitProfiler(1) runs once it closes.
    private static void showErrorAndExit(final String message) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable e) {
            Main.exitProfiler(1);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, message, PlatformInfo.errorTitle, JOptionPane.ERROR_MESSAGE);
                Main.exitProfiler(1);
            }
        });
    }

    // For pid 4321 the marker is /tmp/yjp_ui_marker_4321, created empty. If creating it fails, the
    // error is ignored and the eraser is still scheduled.
    private static void scheduleMarkerEraser(final int pid) {
        markerFile = new File("/tmp/yjp_ui_marker_" + pid);
        try {
            new FileOutputStream(markerFile).close();
        } catch (IOException ignored) {
        }

        startDaemonThread("YJP-Respawn-Marker-Eraser", new Runnable() {
            public void run() {
                // With YJP_RESPAWN_SEC unset this waits 10 s (10000 ms), then deletes the marker.
                // Because the thread is a daemon, it does not keep the JVM alive.
                sleepMillis(getEnvInt("YJP_RESPAWN_SEC", 10) * 1000);
                deleteMarker();
            }
        });
    }

    // Only InterruptedException is caught, and an interrupt just ends the sleep early. A negative
    // argument makes Thread.sleep throw IllegalArgumentException to the caller.
    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    // An unset variable gives null, and parseInt(null) throws NumberFormatException, so missing
    // and non-numeric values both return defaultValue.
    private static int getEnvInt(String key, int defaultValue) {
        int value = defaultValue;
        try {
            value = Integer.parseInt(System.getenv(key));
        } catch (Exception ex) {
        }
        return value;
    }

    private static void startDaemonThread(String name, Runnable runnable) {

        Thread t = new Thread(runnable, name);
        t.setDaemon(true);
        t.start();
    }

    // The marker is deleted before System.exit, which does not return.
    public static void exitProfiler(int status) {
        deleteMarker();
        System.exit(status);
    }

    // The UI started through Main1 ends the application under this name.
    public static void exitApp(int status) {
        exitProfiler(status);
    }

    private static void deleteMarker() {
        if (markerFile != null) {
            markerFile.delete();
        }
    }

    // On this path args[0] is "-attach", which the usage text prints. More than three arguments
    // exit with -12.
    private static void startAttachWizard(final String[] args) {
        if (args == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (args.length > 3) {
            System.out.println(
                    "Invalid command line\n" +
                            "Usage: " + args[0] + "\n" +
                            "   or: " + args[0] + " PID\n" +
                            "   or: " + args[0] + " PID startup_options");
            exitProfiler(-12);
            return;
        }

        // For example, "-attach 123" passes pid "123" and null options, and plain "-attach" passes
        // null for both.
        final String pid = args.length > 1 ? args[1] : null;
        final String startupOptionsStr = args.length > 2 ? args[2] : null;

        // Unlike in main, a failure to build the loader here is printed and ends the process with
        // -13.
        final ClassLoader loader;
        try {
            loader = AgentLocator.createToolsClassLoader(ClassLoader.getSystemClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
            exitProfiler(-13);
            return;
        }

        Thread startupThread = new Thread("YJP Attach Console Wizard") {
            public void run() {
                try {
                    // The class is looked up by name through the new loader, and its static
                    // attach(String, String) is called with the PID and options.
                    Class mainClass = Class.forName(AttachWizard.class.getName(), true, loader);
                    Method method = mainClass.getDeclaredMethod("attach", String.class, String.class);
                    method.setAccessible(true);
                    method.invoke(null, pid, startupOptionsStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        startupThread.setContextClassLoader(loader);
        startupThread.start();
    }
}

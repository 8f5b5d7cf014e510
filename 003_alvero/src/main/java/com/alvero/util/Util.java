/*
 * Static helpers with no shared state: comparisons that handle null, key=value parsing, text
 * rendering of stack traces, joining command lines, reflective lookups that turn any failure into
 * null, and formatting network addresses. getStackTrace and getCurrentStackTrace build text in a
 * StringBuilder through printStackTraceElementArray. Each cause goes through
 * printStackTraceAsCause, which recurses down the cause chain and replaces the frames shared with
 * the enclosing trace by a count.
 */
package com.alvero.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Util {
    public static void no_op() {
    }

    /**
     * Used when value or null must be replaced with some non-null default value.
     */
    public static <T> T notNull(@Nullable T value, @NotNull T defaultValue) {
        // The default is checked even when value is non-null, so a null default fails on every
        // call, not only when it is needed.
        if (defaultValue == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        return value != null ? value : defaultValue;
    }

    public static int compare(long v1, long v2) {
        // Explicit comparisons instead of subtraction, which could overflow for far-apart values
        // such as Long.MIN_VALUE and 1.
        return v1  < v2 ? -1 : v1 > v2 ? 1 : 0;
    }

    public static int compare(int v1, int v2) {
        return v1  < v2 ? -1 : v1 > v2 ? 1 : 0;
    }

    public static int compare(double v1, double v2) {
        return Double.compare(v1, v2);  // handles Double.NaN properly
    }

    /**
     * Sorts null references before non-null ones.
     */
    public static int compareIgnoreCase(@Nullable String s1, @Nullable String s2) {
         // Two nulls compare equal; a null sorts before any string.
         if (s1 == null) return (s2 == null) ? 0 : -1;
         if (s2 == null) return 1;
         return s1.compareToIgnoreCase(s2);
    }

    public static boolean equalsNullable(@Nullable Object o1, @Nullable Object o2) {
        // When either side is null the result is true only if both are null; otherwise equals on
        // o1 decides.
        if (o1 == null || o2 == null) return o1 == o2;
        return o1.equals(o2);
    }

    public static void sleep(long milliseconds) {
        try {
            // An interrupt ends the sleep early and no exception reaches the caller; Thread.sleep
            // clears the interrupted status when it throws.
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
        }
    }

    public static void forceGC() {
        forceGC(3);
    }

    public static void forceGC(int count) {
        for (int i = 0; i < count; i++) {
            // A count of zero or less makes no calls.
            System.gc();
        }
    }

    public static void parseKeyValuePair(@NotNull HashMap<String, String> key2value, @NotNull String keyAndValue) {
        if (key2value == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (keyAndValue == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c", and "=x" stores an
        // empty key. Text without '=' leaves the map unchanged, and a repeated key replaces the
        // earlier value.
        int idx = keyAndValue.indexOf('=');
        if (idx == -1) return;
        String key = keyAndValue.substring(0, idx);
        String value = keyAndValue.substring(idx + 1);
        key2value.put(key, value);
    }

    public static int minInt(int a, long b) {
        // a widens to long before the comparison, so minInt(10, 5000000000L) returns 10.
        return (int)Math.min(a, b);
    }

    public static int minInt(long a, int b) {
        return (int)Math.min(a, b);
    }

    @NotNull
    public static String getStackTrace(@NotNull Throwable e) {
        if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        StringBuilder result = new StringBuilder();
        printStackTrace(result, e);
        return result.toString();
    }

    public static void clearQuick(@NotNull HashMap<?, ?> map) {
        if (map == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (!map.isEmpty()) {
            map.clear();
        }
    }

    private static void printStackTrace(@NotNull StringBuilder result, @NotNull Throwable e) {
        if (result == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (e == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // The header line is the throwable's toString, and every frame follows on its own line
        // prefixed with a tab and "at ".
        result.append(e.toString());
        result.append('\n');
        StackTraceElement[] trace = e.getStackTrace();
        printStackTraceElementArray(result, trace, 0);
        Throwable cause = e.getCause();
        if (cause != null) {
            // The outer trace is passed so that the cause can drop the frames it shares with it.
            printStackTraceAsCause(result, cause, trace);
        }
    }

    @NotNull
    public static String getCurrentStackTrace(int wrappingCallCount) {
        // Frame 0 of the fresh exception is this method. Skipping wrappingCallCount + 1 frames
        // drops it and that many wrapping callers, so 0 starts the output at the direct caller.
        StackTraceElement[] trace = new Exception().getStackTrace();

        StringBuilder result = new StringBuilder();
        Thread thread = Thread.currentThread();
        result.append("Thread \"");
        result.append(thread.getName());
        result.append("\" #");
        result.append(thread.getId());
        if (thread.isDaemon()) {
            result.append(" daemon");
        }
        result.append("\n");
        printStackTraceElementArray(result, trace, wrappingCallCount + 1);

        return result.toString();
    }

    public static void printStackTraceElementArray(
        @NotNull StringBuilder result,
        @NotNull StackTraceElement[] trace,
        int elementsToSkip)
    {
        if (result == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (trace == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        // elementsToSkip must not be negative; a value at or past the length prints no frames.
        for (int i = elementsToSkip; i < trace.length; i++) {
            result.append("\tat ");
            result.append(trace[i].toString());
            result.append('\n');
        }
    }

    private static void printStackTraceAsCause(
        @NotNull StringBuilder result,
        @NotNull Throwable e,
        @NotNull StackTraceElement[] causedTrace)
    {
        if (result == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (e == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (causedTrace == null) throw new IllegalArgumentException("Parameter 3 must not be null");

        // Compute number of frames in common between this and caused
        StackTraceElement[] trace = e.getStackTrace();
        // Walks both traces from their bottom frames while they match. Example: trace length 5,
        // causedTrace length 7, last three frames equal: m falls from 4 to 1, framesInCommon is 5
        // - 1 - 1 = 3, frames 0 and 1 are printed, then "... 3 more".
        int m = trace.length-1, n = causedTrace.length-1;
        while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
            m--; n--;
        }
        int framesInCommon = trace.length - 1 - m;

        result.append("Caused by: ");
        result.append(e.toString());
        result.append('\n');

        for (int i = 0; i <= m; i++) {
            result.append("\tat ");
            result.append(trace[i].toString());
            result.append('\n');
        }

        // The summary line is written only when at least one frame is shared.
        if (framesInCommon != 0) {
            result.append("\t... ");
            result.append(String.valueOf(framesInCommon));
            result.append(" more");
            result.append('\n');
        }

        // Recurse if we have a cause
        Throwable ourCause = e.getCause();
        if (ourCause != null) {
            // This throwable's own full trace is passed, so each cause is trimmed against the
            // throwable directly above it.
            printStackTraceAsCause(result, ourCause, trace);
        }
    }

    /**
     * Joins the arguments into a single space separated command line. Arguments containing spaces or tabs
     * are surrounded with double quotes unless they already start with one; an argument that already starts
     * with a double quote is kept only if it also ends with one.
     */
    @NotNull
    public static String getCommandLineSpaceSeparated(@NotNull String[] cmd) {
        if (cmd == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        StringBuilder buf = new StringBuilder(80);

        for (int i = 0; i < cmd.length; i++) {
            if (i > 0) buf.append(' ');

            String s = cmd[i];
            // Tabs count as spaces. An empty argument takes this branch, so it adds nothing but
            // its separating space.
            boolean containsSpaces = s.indexOf(' ') >= 0 || s.indexOf('\t') >= 0;
            if (!containsSpaces) {
                buf.append(s);
            } else if (s.charAt(0) != '\"') {
                buf.append('\"');
                buf.append(s);
                // a trailing backslash would escape the closing quote, so double it
                if (s.endsWith("\\")) {
                    // Example: the argument C:\my dir\ becomes "C:\my dir\\" with the backslash
                    // doubled before the closing quote.
                    buf.append("\\");
                }
                buf.append('\"');
            } else {
                // An argument that starts with a quote but doesn't end with one writes nothing,
                // though the space before it was already appended.
                if (s.endsWith("\"")) {
                    buf.append(s);
                }
            }
        }

        return buf.toString();
    }

    /**
     * Converts command line argument array into single-value command line: elements of the array
     * are joined by new line character.
     */
    @NotNull
    public static String getCommandLineNewLineSeparated(@NotNull String[] cmd) {
        if (cmd == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        return Strings.join("", cmd, "\n", false);
    }

    @Nullable
    public static <T> T callInstanceMethod(@Nullable Object obj, @NotNull String methodName) {
        if (methodName == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        if (obj == null) return null;

        Class<?> objClass = obj.getClass();
        try {
            // getMethod finds only public methods taking no parameters, including inherited ones.
            // Any failure, including an exception thrown by the method, returns null, so null
            // can't be told apart from a method that returned null.
            Method method = objClass.getMethod(methodName);
            method.setAccessible(true);

            @SuppressWarnings({"unchecked"})
            T returnValue = (T)method.invoke(obj);
            return returnValue;
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static <T> T getInstanceField(@Nullable Object obj, @NotNull String fieldName) {
        if (fieldName == null) throw new IllegalArgumentException("Parameter 2 must not be null");

        if (obj == null) return null;

        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses.
            // setAccessible allows reading private fields of that class.
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);

            @SuppressWarnings({"unchecked"})
            T returnValue = (T)field.get(obj);
            return returnValue;
        } catch (Throwable t) {
            return null;
        }
    }

    @NotNull
    public static String getStringViaInstanceMethod(@Nullable Object obj, @NotNull String methodName) {
        if (methodName == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        Object value = callInstanceMethod(obj, methodName);
        // A null, a failed call or any non-String result all become the empty string.
        return (value instanceof String) ? (String)value : "";
    }

    @NotNull
    public static String getAbsolutePathOrEmpty(@Nullable Object fileObj) {
        // Null or any object that is not a File gives the empty string.
        return (fileObj instanceof File) ? ((File)fileObj).getAbsolutePath() : "";
    }

    /**
     * Returns "host(host IP address)", or just host IP address (if host name equals IP address),
     * or "null" for a null address.
     */
    @NotNull
    public static String getPresentableAddress(@Nullable InetAddress requesterAddress) {
        if (requesterAddress == null) return "null";
        String hostAddress = requesterAddress.getHostAddress();
        // getHostName may do a reverse lookup. When no name is found it returns the address text,
        // and the equality check then yields just the address.
        String hostName = requesterAddress.getHostName();
        return hostAddress.equals(hostName) ? hostAddress : (hostName + "(" + hostAddress + ")");
    }
}

/*
 * Static helpers used across the package: null-aware comparison and equality, sleeping, repeated
 * garbage-collection requests, key=value parsing, stack-trace formatting, command-line quoting,
 * reflective getter and field access, and small string tools. stackTraceToString builds its text
 * through appendStackTrace, which writes the throwable and its frames, and then appendCause.
 * appendCause recurses through the cause chain and collapses the frames each cause shares with the
 * trace before it.
 */
package com.alvero.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Some utility methods
 */
public class Util
{
  /**
   * Does nothing
   */
  public static void touch()
  {
  }


  /**
   * Only the second argument must be non-null, so the result is never null, e.g.
   * firstNonNull(null, dir) returns dir.
   */
  public static Object firstNonNull(Object obj1, Object obj2)
  {
    if (obj2 == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    return obj1 != null ? obj1 : obj2;
  }


  public static int compareLong(long v1, long v2)
  {
    // Uses comparisons rather than subtraction, so values far apart, such as Long.MIN_VALUE and 1,
    // still give -1 instead of overflowing.
    return v1 < v2 ? -1 : v1 > v2 ? 1 : 0;
  }


  public static int compareInt(int v1, int v2)
  {
    return v1 < v2 ? -1 : v1 > v2 ? 1 : 0;
  }


  public static int compareDouble(double d1, double d2)
  {
    // Double.compare orders NaN above every other value and -0.0 below 0.0, unlike the < and >
    // operators.
    return Double.compare(d1, d2);
  }


  public static int compareStringsIgnoreCase(String x, String y)
  {
    // Null sorts before any string, and two nulls compare equal.
    if (x == null) {
      return y == null ? 0 : -1;
    }
    else if (y == null) {
      return 1;
    }
    return x.compareToIgnoreCase(y);
  }


  public static boolean equalsNullSafe(Object obj1, Object obj2)
  {
    // Two nulls are equal, a null and a non-null are not, and equals is never called on null.
    if (obj1 == null || obj2 == null) return obj1 == obj2;
    return obj1.equals(obj2);
  }


  /**
   * Sleeps specified number of milliseconds
   */
  public static void sleep(long milliseconds)
  {
    // An interrupt ends the sleep early and is swallowed, so the caller cannot tell a short sleep
    // from a full one.
    try {
      Thread.sleep(milliseconds);
    }
    catch (InterruptedException e) {
      // ignored
    }
  }


  /**
   * Requests garbage collection several times.
   */
  public static void gc()
  {
    gcTimes(3);
  }


  public static void gcTimes(int times)
  {
    for (int i = 0; i < times; i++) {
      System.gc();
    }
  }


  public static void putKeyValue(HashMap map, String keyValueString)
  {
    if (map == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (keyValueString == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c", "=x" stores an empty
    // key, and a string without '=' changes nothing.
    final int equalSign = keyValueString.indexOf('=');
    if (equalSign == -1) {
      return;
    }

    final String key = keyValueString.substring(0, equalSign);
    final String value = keyValueString.substring(equalSign + 1);
    map.put(key, value);
  }


  /**
   * The cast is safe because the result is never greater than a, so it fits in an int.
   */
  public static int minInt(int a, long b)
  {
    return (int) Math.min(a, b);
  }


  /**
   * The result is never greater than b, so it fits in an int.
   */
  public static int minInt(long a, int b)
  {
    return (int) Math.min(a, b);
  }


  public static String stackTraceToString(Throwable throwable)
  {
    if (throwable == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    StringBuilder buf = new StringBuilder();
    appendStackTrace(buf, throwable);

    return buf.toString();
  }


  public static String formatError(String header, Throwable throwable)
  {
    if (header == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (throwable == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    return header + ": " + stackTraceToString(throwable);
  }


  /**
   * this function is not synchronized!
   */
  public static void clearMap(HashMap map)
  {
    if (map == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (!map.isEmpty()) {
      map.clear();
    }
  }


  private static void appendStackTrace(StringBuilder buffer, Throwable throwable)
  {
    if (buffer == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (throwable == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    // The output follows the printStackTrace layout: the throwable's toString, one "\tat" line per
    // frame, then the cause chain.
    buffer.append(throwable.toString());
    buffer.append('\n');
    final StackTraceElement[] elements = throwable.getStackTrace();
    appendStackElements(buffer, elements, 0);
    Throwable cause = throwable.getCause();
    if (cause != null) {
      appendCause(buffer, cause, elements);
    }
  }


  public static String currentThreadDump(int skipLevel)
  {
    // Element 0 of this trace is this method; skipLevel drops that many further frames on top of
    // it.
    final StackTraceElement[] elements = new Exception().getStackTrace();

    StringBuilder builder = new StringBuilder();
    Thread thread = Thread.currentThread();
    builder.append("Thread \"").append(thread.getName()).append("\" #").append(thread.getId());
    if (thread.isDaemon()) {
      builder.append(" daemon");
    }
    builder.append("\n");


    appendStackElements(builder, elements, skipLevel + 1/* skip this method*/);

    return builder.toString();
  }


  public static void appendStackElements(StringBuilder buffer, StackTraceElement[] stackTraceElements, int skipToInnermost)
  {
    if (buffer == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (stackTraceElements == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    // Starting at skipToInnermost drops that many innermost frames; a value at or past the length
    // appends nothing.
    for (int i = skipToInnermost; i < stackTraceElements.length; i++) {
      buffer.append("\tat ");
      buffer.append(stackTraceElements[i].toString());
      buffer.append('\n');
    }
  }


  private static void appendCause(StringBuilder buffer, Throwable throwable, StackTraceElement[] causedTrace)
  {
    if (buffer == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (throwable == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    if (causedTrace == null)
      throw new IllegalArgumentException("Parameter 3 must not be null");

    final StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        
    /* Calculate count of common lines */
    int m = stackTraceElements.length - 1;
    int n = causedTrace.length - 1;
    // Walks both traces from the outermost frame inward while the frames match. Example: a 5-frame
    // cause whose last 3 frames equal the last 3 of a 6-frame enclosing trace stops at m = 1, so
    // frames 0 and 1 are printed and "... 3 more" stands for the rest.
    while (m >= 0 && n >= 0 && stackTraceElements[m].equals(causedTrace[n])) {
      m--;
      n--;
    }
    int framesInCommon = stackTraceElements.length - 1 - m;

    buffer.append("Caused by: ");
    buffer.append(throwable.toString());
    buffer.append('\n');
    for (int i = 0; i <= m; i++) {
      buffer.append("\tat ");
      buffer.append(stackTraceElements[i].toString());
      buffer.append('\n');
    }
    if (framesInCommon != 0) {
      buffer.append("\t... ");
      buffer.append(String.valueOf(framesInCommon));
      buffer.append(" more");
      buffer.append('\n');
    }

    Throwable upstreamException = throwable.getCause();
    if (upstreamException != null) {
      // Each cause is compared against the frames of the throwable it caused, not against the
      // top-level trace.
      appendCause(buffer, upstreamException, stackTraceElements);
    }
  }


  public static String quoteArgs(String[] args)
  {
    if (args == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    StringBuilder result = new StringBuilder(80);
    for (int i = 0; i < args.length; i++) {
      if (i > 0) {
        result.append(' ');
      }
      final String a = args[i];
      if ((a.indexOf(' ') >= 0) || (a.indexOf('\t') >= 0)) {
        // Arguments with a space or tab are wrapped in quotes, and a trailing backslash is doubled
        // so it does not escape the closing quote, e.g. C:\my dir\ becomes "C:\my dir\\".
        // charAt(0) cannot fail here, because such an argument is never empty.
        if (a.charAt(0) != '"') {
          result.append('"');
          result.append(a);
          if (a.endsWith("\\")) {
            result.append("\\");
          }
          result.append('"');
        }
        else {
          // starts with a quote: taken as already quoted
          result.append(a);
        }
      }
      else {
        result.append(a);
      }
    }

    return result.toString();
  }


  public static String joinLines(String[] lines)
  {
    if (lines == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    return TextUtil.joinAffixed("", lines, "\n", false);
  }


  /**
   * Invokes the public parameter-less method {@code getterName} on the specified object.
   *
   * @param obj        object to invoke the getter on
   * @param getterName name of the getter
   * @return invocation result or null if something is undesirable (e.g. method is missing or throws exception)
   */
  public static Object invokeGetter(Object obj, String getterName)
  {
    if (getterName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    if (obj == null) return null;

    /* Method can be in super classes */
    Class objectClass = obj.getClass();

    try {
      // getMethod finds only public methods, here with no parameters; any failure, including an
      // exception thrown by the getter itself, yields null.
      final Method m = objectClass.getMethod(getterName);
      m.setAccessible(true);
      return m.invoke(obj);
    }
    catch (Throwable t) {
      return null;
    }
  }


  public static Object getFieldValue(Object obj, String fieldName)
  {
    if (fieldName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    if (obj == null) return null;

    Class klass = obj.getClass();
    try {
      // getDeclaredField looks only at fields declared by the object's own runtime class, so a
      // field inherited from a superclass yields null, as does any other failure.
      final Field f = klass.getDeclaredField(fieldName);
      f.setAccessible(true);
      return f.get(obj);
    }
    catch (Throwable t) {
      return null;
    }
  }


  public static String invokeStringGetter(Object obj, String getterName)
  {
    if (getterName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    final Object value = invokeGetter(obj, getterName);
    // A missing getter, a null result or a non-String result all give "".
    return value instanceof String ? (String) value : "";
  }


  public static String getFileAbsolutePath(Object file)
  {
    return file instanceof File ? ((File) file).getAbsolutePath() : "";
  }


  public static String formatAddress(InetAddress addr)
  {
    if (addr == null) return "null";

    final String address = addr.getHostAddress();
    final String hostname = addr.getHostName();
    return address.equals(hostname) ? address : hostname + "(" + address + ")";
  }


  public static String removeUnderscore(String s)
  {
    if (s == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final int index = indexOfUnderscore(s);
    if (index == -1) {
      return s;
    }

    // Removes only the first underscore, e.g. "Save_As" gives "SaveAs" and "a_b_c" gives "ab_c"; a
    // string whose first underscore is its last character is returned unchanged.
    return s.substring(0, index) + s.substring(index + 1);
  }


  public static int indexOfUnderscore(String s)
  {
    if (s == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final int index = s.indexOf("_");
    if (index == -1) return -1;
    // A first underscore in the last position counts as absent, e.g. "File_" gives -1, while
    // "a_b_" gives 1.
    if (index == s.length() - 1) return -1;

    return index;
  }
}

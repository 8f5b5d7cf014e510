/*
 * Builds snapshot file names and collects class bytecode for the runtime, and also validates Java
 * type names. suggestSnapshotFile expands the name format through expandSnapshotNameMacros. That
 * method sanitizes the text with sessionNameToFileNamePart, both the session name and the whole
 * result. suggestSnapshotFile then picks a numbered name with getFileName. getBytecode reads each
 * class's .class resource through getClassBytes, recursing into member classes, and buffers the
 * bytes in the private growable ByteArray. validateJavaTypeOrEmpty relies on
 * isValidJavaIdentifier.
 */
package com.alvero.runtime;

import com.alvero.AgentSettings;
import com.alvero.util.FileUtils;
import com.alvero.util.Strings;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class Agent {
  /**
   * Picks the duplicate-name style: when true, "name(1).ext"; otherwise "name-1.ext". The prefix
   * and suffix parsing in suggestSnapshotFile must match what getFileName builds for this same
   * flag.
   */
  private static final boolean USE_PARENTHESES = AgentSettings.isWindows;

  public static final long CAPABILITY_ATTACHED_AGENT = 1L << 10;

  public static final long CAPABILITY_EXCEPTION_EVENTS_NOT_AVAILABLE = 1L << 14;

  public static final String[] SNAPSHOT_NAME_MACROS = {"{date}", "{datetime}", "{pid}"};
  public static final String DEFAULT_SNAPSHOT_NAME_FORMAT = "{sessionname}-{date}";

  /**
   * Builds a zero-padded year-month-day string. Locale.US keeps the digits ASCII under any default
   * locale, and a new SimpleDateFormat on each call avoids sharing that non-thread-safe class.
   */
  private static String getDateForSnapshotFileName() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  /**
   * Adds hours and minutes in 24-hour form but no seconds. Two snapshots taken in the same minute
   * therefore expand alike and differ only by suggestSnapshotFile's numbering.
   */
  private static String getDateTimeForSnapshotFileName() {
    return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
  }

  /**
   * Substitutes the macros in a fixed order: {sessionname}, then {date}, then {datetime}, then
   * {pid}. The whole result is then sanitized, so a ':' or '/' in the format also becomes '-'.
   * Example: format "{sessionname}-{pid}", session "my:app" and pid 42 give "my-app-42".
   */
  private static String expandSnapshotNameMacros(final String format, final String sessionName, final int pid) {
    if (format == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (sessionName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    return sessionNameToFileNamePart(Strings.replace(Strings.replace(Strings
        .replace(Strings.replace(Strings.notEmpty(format, DEFAULT_SNAPSHOT_NAME_FORMAT), "{sessionname}",
            sessionNameToFileNamePart(sessionName)), "{date}", getDateForSnapshotFileName()),
        "{datetime}", getDateTimeForSnapshotFileName()), "{pid}", Integer.toString(pid)));
  }

  /**
   * Number 0 means no suffix at all. For begin "app", number 2 and end ".snap", the result is
   * "app(2).snap" in parenthesis mode, otherwise "app-2.snap". The end is appended verbatim, so it
   * must carry its own dot.
   */
  private static String getFileName(final String fileNameBegin, final int number, final String fileNameEnd) {
    if (number == 0) {
      return fileNameBegin + fileNameEnd;
    } else if (USE_PARENTHESES) {
      return fileNameBegin + "(" + number + ")" + fileNameEnd;
    } else {
      return fileNameBegin + "-" + number + fileNameEnd;
    }
  }

  /**
   * Throws PresentableException when directory is not an existing directory. The returned File is
   * only a name; nothing is created here.
   */
  public static File suggestSnapshotFile(final String nameFormat, final File directory, final String sessionName,
      final int pid, final String expectedExtension) {
    if (nameFormat == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (directory == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");
    if (sessionName == null)
      throw new IllegalArgumentException("Parameter 3 must not be null");
    if (expectedExtension == null)
      throw new IllegalArgumentException("Parameter 5 must not be null");

    if (!directory.isDirectory()) {
      throw new PresentableException("Bad directory: " + FileUtils.getNormalizedPath(directory)
          + "\n"
          + "\n"
          + "Please check 'Settings | Snapshot Directory...'");
    }

    final String snapshotNameBeginning = expandSnapshotNameMacros(nameFormat, sessionName, pid);

    // listFiles returns null when the directory cannot be read. In that case the loop probes
    // exists() from 0 upward and returns the first free name.
    final File[] oldFiles = directory.listFiles();
    if (oldFiles == null) {
      int number = 0;
      while (true) {
        final File file = new File(directory, getFileName(snapshotNameBeginning, number, expectedExtension));
        if (!file.exists()) {
          return file;
        }
        number++;
      }
    } else {
      // The number starts at -1 and becomes one more than the highest number seen. With no match
      // the result is 0, the unnumbered name. Gaps left by deleted files are not reused.
      int maxNumber = -1;

      // The parenthesis form needs ")" in the suffix. On Windows, for "app" and ".snap", the
      // prefix is "app(" and the suffix ").snap", so "app(3).snap" yields the middle "3".
      final String fileNameBegin = USE_PARENTHESES ? snapshotNameBeginning + "(" : snapshotNameBeginning + "-";
      final String fileNameEnd = USE_PARENTHESES ? ")" + expectedExtension : expectedExtension;
      final String firstFileName = getFileName(snapshotNameBeginning, 0, expectedExtension);
      for (final File old : oldFiles) {
        final String fileName = old.getName();
        // The unnumbered name counts as number 0.
        if (fileName.equals(firstFileName)) {
          maxNumber = Math.max(maxNumber, 0);
        } else if (fileName.startsWith(fileNameBegin) && fileName.endsWith(fileNameEnd)) {
          final String intermediatePart = fileName.substring(fileNameBegin.length(), fileName.length()
              - fileNameEnd.length());
          try {
            // A middle that is not numeric, for example "old" from "app-old.snap", throws
            // NumberFormatException and is skipped.
            final int number = Integer.parseInt(intermediatePart);
            maxNumber = Math.max(number, maxNumber);
          } catch (final NumberFormatException ignored) {
          }
        }
      }
      return new File(directory, getFileName(snapshotNameBeginning, maxNumber + 1, expectedExtension));
    }
  }

  /**
   * Replaces each character below 32 and each of \ / < > | " : ? * with '-', one for one, so the
   * length stays the same. For example, "a/b:c" becomes "a-b-c".
   */
  public static String sessionNameToFileNamePart(final String sessionName) {
    if (sessionName == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final String forbidden = "\\/<>|\":?*";
    final StringBuilder sb = new StringBuilder(sessionName.length());
    for (int i = 0; i < sessionName.length(); i++) {
      final char c = sessionName.charAt(i);
      if (c < 32 || forbidden.indexOf(c) != -1) {
        sb.append('-');
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Appends a null after each input class's group. For inputs {A, B}, where A declares the member
   * A$X, the result is [A, A$X, null, B, null].
   */
  public static byte[][] getBytecode(final Class[] classes) {
    if (classes == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final ArrayList<byte[]> bytes = new ArrayList<byte[]>();
    for (final Class aClass : classes) {
      addBytecode(bytes, new Class[]{aClass});
      bytes.add(null);
    }
    return bytes.toArray(new byte[bytes.size()][]);
  }

  /**
   * Walks pre-order: each class comes before its own member classes. getDeclaredClasses yields
   * member classes only, so anonymous and local classes are not included.
   */
  private static void addBytecode(final ArrayList<byte[]> bytes, final Class[] classes) {
    if (bytes == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (classes == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    for (final Class aClass : classes) {
      bytes.add(getClassBytes(aClass));
      addBytecode(bytes, aClass.getDeclaredClasses());
    }
  }

  /**
   * The leading "/" makes the resource path absolute, so com.a.B$C maps to "/com/a/B$C.class". A
   * missing resource gives a null stream, whose read fails. Any failure is rethrown wrapped in
   * RuntimeException.
   */
  private static byte[] getClassBytes(final Class aClass) {
    if (aClass == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    final ByteArray result = new ByteArray(1024);
    try {
      final InputStream inputStream = aClass.getResourceAsStream("/" + aClass.getName().replace('.', '/') + ".class");
      try {
        while (true) {
          final int b = inputStream.read();
          if (b == -1) {
            break;
          }
          result.add((byte)b);
        }
      } finally {
        inputStream.close();
      }
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
    return result.getBytes();
  }

  /**
   * The dot checks matter because split drops trailing empty strings: without them "a." would
   * split to ["a"] and pass. They also make every part non-empty, so charAt(0) is safe. "a.b1"
   * passes; "1a.b" fails.
   */
  public static boolean isValidJavaIdentifier(final String className) {
    if (className.isEmpty() || className.startsWith(".") || className.endsWith(".") || className.contains("..")) {
      return false;
    }
    final String[] parts = className.split("\\.");
    for (final String part : parts) {
      if (!Character.isJavaIdentifierStart(part.charAt(0))) {
        return false;
      }
      for (int i = 1; i < part.length(); i++) {
        final char ch = part.charAt(i);
        if (!Character.isJavaIdentifierPart(ch)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns null when the type is empty or valid, and an error text otherwise. For example, "1abc"
   * with forUser set gives "Invalid class or interface name '1abc'".
   */
  public static String validateJavaTypeOrEmpty(final String type, final boolean forUser) {
    final String result;
    if (type.isEmpty()) {
      result = null;
    } else {
      if (isValidJavaIdentifier(type)) {
        result = null;
      } else {
        result = "Invalid class or interface name" + (forUser ? " '" + type + "'" : "");
      }
    }
    return result;
  }

  /**
   * initialSize must be positive, because doubling a zero-length array leaves it empty.
   */
  private static final class ByteArray {
    private byte[] myBytes;
    private int mySize;

    public ByteArray(final int initialSize) {
      myBytes = new byte[initialSize];
    }

    public void add(final byte ch) {
      if (mySize == myBytes.length) {
        final byte[] newArray = new byte[myBytes.length * 2];
        System.arraycopy(myBytes, 0, newArray, 0, mySize);
        myBytes = newArray;
      }
      myBytes[mySize++] = ch;
    }

    /**
     * Returns a trimmed copy holding exactly mySize bytes.
     */
    public byte[] getBytes() {
      final byte[] newArray = new byte[mySize];
      System.arraycopy(myBytes, 0, newArray, 0, mySize);
      return newArray;
    }
  }
}

/*
 * Turns a snapshot name pattern into a file in a directory by filling in the session name, date,
 * time and process ID, then appending the next free number. Separately, it gathers class-file
 * bytes for classes along with their nested classes, and it checks Java type names. In
 * suggestSnapshotFile, expandSnapshotNameMacros builds the prefix, and getFileName formats each
 * candidate in the same numbering style that the directory scan parses back.
 */
package com.alvero.runtime;

import com.alvero.PlatformInfo;
import com.alvero.util.FileUtils;
import com.alvero.util.TextUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class Agent {
  /**
   * Capability bits, each a distinct power of two (2^10, 2^14, 2^16, 2^17), so several can be
   * OR-ed into one long and tested with a mask.
   */
  public static final long CAPABILITY_ATTACHED_AGENT = 1024L;
  public static final long CAPABILITY_EXCEPTION_EVENTS_NOT_AVAILABLE =
      16384L;
  public static final long CAPABILITY_EXCEPTION_EVENTS_NOT_AVAILABLE_IBM =
      65536L;
  public static final long CAPABILITY_EXCEPTION_EVENTS_NOT_AVAILABLE_BY_OPTION =
      131072L;

  private static String getDateForSnapshotFileName() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  private static String getDateTimeForSnapshotFileName() {
    return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
  }

  public static final String[] SNAPSHOT_NAME_MACROS = {"{date}", "{datetime}", "{pid}"};

  public static final String DEFAULT_SNAPSHOT_NAME_FORMAT = "{sessionname}-{date}";

  /**
   * Steps run in a fixed order. The session name is cleaned on its own, an empty pattern falls
   * back to the default, and each macro is substituted. The whole result is cleaned again because
   * the pattern text itself may hold characters that are invalid in file names. With an empty
   * pattern and session "app", the result is "app-" followed by the yyyy-MM-dd date.
   */
  private static String expandSnapshotNameMacros(@NotNull String pattern, @NotNull String sessionName, final int pid) {
    final String sessionNameMacrosValue = FileUtils.replaceInvalidChars(sessionName);
    String name = TextUtil.defaultIfEmpty(pattern, DEFAULT_SNAPSHOT_NAME_FORMAT);
    name = TextUtil.replaceAll(name, "{sessionname}", sessionNameMacrosValue);
    final String date = getDateForSnapshotFileName();
    name = TextUtil.replaceAll(name, "{date}", date);
    final String dateTime = getDateTimeForSnapshotFileName();
    name = TextUtil.replaceAll(name, "{datetime}", dateTime);
    name = TextUtil.replaceAll(name, "{pid}", Integer.toString(pid));
    return FileUtils.replaceInvalidChars(name);
  }

  private static final boolean USE_PARENTHESES = PlatformInfo.isWindows;

  @NotNull
  private static String getFileName(String prefix, final int n, String extension) {
    // Number 0 means no suffix. Otherwise, prefix "snap", n 3 and ".utd" give "snap(3).utd" on
    // Windows and "snap-3.utd" elsewhere.
    if (n == 0) {
      return prefix + extension;
    } else if (USE_PARENTHESES) {
      return prefix + '(' + n + ')' + extension;
    } else {
      return prefix + '-' + n + extension;
    }
  }

  /**
   * Find the next unique file name, like "MySnapshot-5.utd"
   */
  @NotNull
  public static File suggestSnapshotFile(@NotNull String nameFormat, @NotNull File dir, @NotNull String sessionName, final int pid, @NotNull String extension) {
    if (!dir.isDirectory()) {
      throw new PresentableException("Bad directory: " + FileUtils.getCanonicalOrAbsolutePath(dir)
          + "\n\nPlease check 'Settings | Snapshot Directory...'");
    }
    final String prefix = expandSnapshotNameMacros(nameFormat, sessionName, pid);
    final File[] files = dir.listFiles();
    // listFiles yields null when the directory cannot be listed, so candidates 0, 1, 2 and so on
    // are probed one by one until a name is free.
    if (files == null) {
      int i = 0;
      while (true) {
        final File file = new File(dir, getFileName(prefix, i, extension));
        if (!file.exists()) {
          return file;
        }
        i++;
      }
    } else {
      // -1 means no matching file was seen, so 1 + max is 0 and gives the bare name. The result is
      // one past the highest number, not the first gap: with "snap.utd" and "snap-2.utd" present,
      // it is "snap-3.utd".
      int max = -1;
      final String prefixForNumber = USE_PARENTHESES ? (prefix + '(') : (prefix + '-');
      final String suffixForNumber = USE_PARENTHESES ? ')' + extension : extension;
      final String fileNameZero = getFileName(prefix, 0, extension);
      for (final File f : files) {
        final String s = f.getName();
        if (s.equals(fileNameZero)) {
          max = Math.max(max, 0);
        } else if (s.startsWith(prefixForNumber) && s.endsWith(suffixForNumber)) {
          // The text between the numbering prefix and suffix must parse as an int; anything else,
          // such as "snap-old.utd", is skipped.
          final String str = s.substring(prefixForNumber.length(), s.length() - suffixForNumber.length());
          try {
            max = Math.max(Integer.parseInt(str), max);
          } catch (final NumberFormatException ignore) {
          }
        }
      }
      return new File(dir, getFileName(prefix, 1 + max, extension));
    }
  }

  /**
   * Each input class contributes its own bytes, then those of its declared classes depth-first,
   * then a null entry closing its group. For A declaring B, and B declaring C, the result is A, B,
   * C, null.
   */
  @NotNull
  public static byte[][] getBytecode(@NotNull Class[] classes) {
    final ArrayList<byte[]> resultBuffer = new ArrayList<byte[]>();

    for(int i = 0; i < classes.length; i++) {
      addBytecode(resultBuffer, new Class[]{classes[i]});
      resultBuffer.add(null);
    }

    return resultBuffer.toArray(new byte[resultBuffer.size()][]);
  }

  private static void addBytecode(@NotNull ArrayList<byte[]> buffer, @NotNull Class[] classes) {
    for(int i = 0; i < classes.length; i++) {
      buffer.add(getClassBytes(classes[i]));

      addBytecode(buffer, classes[i].getDeclaredClasses());
    }
  }

  @NotNull
  private static byte[] getClassBytes(@NotNull Class clazz) {
    final byte[] result;
    try {
      // The resource path is absolute and follows the binary name, so Outer$Inner maps to
      // "/pkg/Outer$Inner.class". Any failure while reading is rethrown unchecked.
      final String resource = '/' + clazz.getName().replace('.', '/') + ".class";
      final InputStream in = clazz.getResourceAsStream(resource);
      try {
        result = FileUtils.readBytes(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * @return null, if validation is passed
   */
  @Nullable
  public static String validateJavaTypeOrEmpty(final String name, boolean forProduct) {
    // An empty name counts as valid. The error message quotes the name only when forProduct is
    // set.
    if (name.isEmpty()) {
      return null;   // pass
    }
    if (TextUtil.isValidQualifiedName(name)) {
      return null;
    }
    return "Invalid class or interface name" + (forProduct ? " '" + name + '\'' : "");
  }
}

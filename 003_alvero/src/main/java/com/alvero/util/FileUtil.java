package com.alvero.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.Constants.HPROF_SNAPSHOT_FILE_EXTENSION;
import static com.alvero.Constants.OS_WINDOWS;
import static com.alvero.Constants.SNAPSHOT_FILE_EXTENSION;
import static com.alvero.util.Asserts.fail;
import static com.alvero.util.Strings.createUTF8String;
import static com.alvero.util.Strings.getFirstToken;
import static com.alvero.util.Strings.getLastToken;
import static com.alvero.util.Strings.getUTF8Bytes;
import static com.alvero.util.Strings.replace;
import static com.alvero.util.Util.notNull;
import static java.lang.Math.abs;

public final class FileUtil {
  private static final File[] FILE_EMPTY_ARRAY = new File[0];

  /**
   * Copies the content of the <code>source</code> file to the <code>destination</code> file.
   *
   * @param source File to copy.
   * @param destination Target file.
   * @throws IOException If some error occurs.
   */
  public static void copy(@NotNull File source, @NotNull File destination) throws IOException {
    // The input is opened first and closed last; if opening the output fails, the outer finally
    // still closes the input.
    FileInputStream in = new FileInputStream(source);
    try {
      FileOutputStream out = new FileOutputStream(destination);
      try {
        FileUtil.copy(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Copies all data from the <code>in</code> input stream to the <code>out</code> output stream.
   * Streams must be closed by the caller manually.
   *
   * @param in Input.
   * @param out Output.
   * @throws IOException If some error occurs.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    // Fixed 4 KB chunk; only the first length bytes of each read are written, so a short final
    // read copies no stale data.
    byte[] buffer = new byte[4096];
    int length;
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }
  }

  /**
   * Returns canonical representation of <code>file</code> path.
   * If canonical path cannot be retrieved, absolute path will be used,
   * in lower case on Windows.
   */
  @NotNull
  public static String normalize(@NotNull File file) {
    String canonicalPath;
    try {
      // Only the fallback path is lower-cased on Windows, so the two branches can return different
      // case for the same file.
      canonicalPath = file.getCanonicalPath();
    } catch (IOException ex) {
      String path = file.getAbsolutePath();
      return OS_WINDOWS ? path.toLowerCase() : path;
    }
    return canonicalPath;
  }

  /**
   * @param extension File extension string, starting with '.'
   * @return true iff name of <code>file</code> ends with <code>extension</code> in case-sensitive manner.
   *         On Windows, case-insensitive comparison is performed.
   */
  public static boolean hasExtension(@NotNull File file, @NotNull String extension) {
    return hasExtension(file.getName(), extension);
  }

  /**
   * @param extension File extension string, starting with '.'
   * @return true iff <code>fileName</code> ends with <code>extension</code> in case-sensitive manner.
   *         On Windows, case-insensitive comparison is performed.
   */
  public static boolean hasExtension(@NotNull String fileName, @NotNull String extension) {
    // The extension is not lower-cased, so on Windows it must be given in lower case; for example
    // "a.HPROF" matches ".hprof" but never ".HPROF".
    return OS_WINDOWS ? fileName.toLowerCase().endsWith(extension) : fileName.endsWith(extension);
  }

  /**
   * @return true iff name of <code>file</code> is <code>name</code> in case-sensitive manner.
   *         On Windows, case-insensitive comparison is performed.
   */
  public static boolean hasName(@NotNull File file, @NotNull String name) {
    return OS_WINDOWS ? file.getName().equalsIgnoreCase(name) : file.getName().equals(name);
  }

  /**
   * @param prefix matched prefix, should be lower case
   * @return true iff name of <code>file</code> begins with <code>prefix</code> in case-sensitive manner.
   *         On Windows, case-insensitive comparison is performed.
   */
  public static boolean nameStartsWith(@NotNull File file, @NotNull String prefix) {
    String name = file.getName();
    // As with hasExtension, the prefix is not lower-cased, so an upper-case prefix never matches
    // on Windows.
    return OS_WINDOWS ? name.toLowerCase().startsWith(prefix) : name.startsWith(prefix);
  }

  public static String getNameWithoutExtension(@NotNull String fileName) {
    // Only the last dot counts: "a.tar.gz" gives "a.tar". A leading dot counts too, so ".profile"
    // gives "".
    int idx = fileName.lastIndexOf('.');
    if (idx == -1) {
      return fileName;
    }
    return fileName.substring(0, idx);
  }

  public static String getExtension(@NotNull String fileName) {
    // The result keeps the dot: "a.tar.gz" gives ".gz"; a name without a dot gives "".
    int idx = fileName.lastIndexOf('.');
    if (idx == -1) {
      return "";
    }
    return fileName.substring(idx);
  }

  /**
   * Sets the executable attribute of <code>file</code> by running chmod.
   * Given file should exist on Unices. Caller should also notify user about the operation.
   */
  public static void setExecutableAttributeAsync(@NotNull File file) {
    // Callers must not invoke this on Windows; fail() is reached there before chmod is run.
    if (OS_WINDOWS) {
      fail();
    }

    try {
      // chmod gets only the file name and runs with the parent directory as its working directory.
      // The process is not waited for and any failure is dropped, so the attribute may not be set
      // yet on return.
      Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile());
    } catch (Exception ex) {
      // ignored
    }
  }

  public static boolean hasHPROFSnapshotExtension(File file) {
    return hasExtension(file, HPROF_SNAPSHOT_FILE_EXTENSION) || hasExtension(file, ".bin");
  }

  /**
   * Checks for the snapshot extensions (.snapshot).
   */
  public static boolean hasSnapshotExtension(@NotNull File file) {
    return hasExtension(file, SNAPSHOT_FILE_EXTENSION);
  }

  /**
   * Removes ".snapshot" extension from the given file name.
   *
   * @return given file name with no extension
   */
  @NotNull
  public static String cutSnapshotExtension(@NotNull String fileName) {
    return hasExtension(fileName, SNAPSHOT_FILE_EXTENSION)
        ? fileName.substring(0, fileName.length() - SNAPSHOT_FILE_EXTENSION.length())
        : fileName;
  }

  /**
   * Returns path to <i>java</i> executable used to run the application.
   */
  public static String getOwnJavaExecutablePath(boolean tryJavaW) {
    return new File(System.getProperty("java.home"),
        OS_WINDOWS ? (tryJavaW ? "bin\\javaw.exe" : "bin\\java.exe") : "bin/java").getAbsolutePath();
  }

  /**
   * @param path Path, possibly beginning with '~/'
   * @return Path with leading '~/' replaced by the user home directory; other paths are returned unchanged.
   */
  @NotNull
  public static String expandUserHome(@NotNull String path) {
    String homeDirPrefix = "~/";
    // Only the "~/" form is expanded; a bare "~" or "~user/..." is returned unchanged.
    return path.startsWith(homeDirPrefix)
        ? System.getProperty("user.home") + "/" + path.substring(homeDirPrefix.length())
        : path;
  }

  public static void visitDirectory(File dir, DirectoryVisitor visitor)
      throws IOException
  {
    // listFiles() returns null for a non-directory or an unreadable directory; both are treated as
    // empty.
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }

    // Depth-first walk: a directory's "after" callback runs only once all of its content has been
    // visited, so deletion can rely on that order. A link to a directory is visited as a file, not
    // followed.
    for (File file : files) {
      if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
        visitor.visitDirectoryBeforeVisitingContent(file);
        visitDirectory(file, visitor);
        visitor.visitDirectoryAfterVisitingContent(file);
      } else {
        visitor.visitFile(file);
      }
    }
  }

  public static void visitDirectoryAndPrintElapsedTime(File dir, DirectoryVisitor visitor)
      throws IOException
  {
    long startMs = System.currentTimeMillis();
    visitDirectory(dir, visitor);
    long stopMs = System.currentTimeMillis();
    // Prints the simple class name with any "$..." suffix cut off, and whole seconds, so runs
    // under one second show 0.
    System.out.println(getFirstToken(getLastToken(visitor.getClass().getName(), '.'), '$') + ": "
        + "elapsed " + ((stopMs - startMs) / 1000) + " seconds");
  }

  @NotNull
  public static byte[] readFileContent(File file)
      throws IOException
  {
    long fileLength = file.length();
    // Java arrays are indexed by int, so longer files cannot be read into a single array.
    if (fileLength > Integer.MAX_VALUE) {
      throw new IOException("File is too big: " + file.getAbsolutePath());
    }
    return readFileContent(file, (int) fileLength);
  }

  @NotNull
  public static byte[] readFileContent(@NotNull File file, int bytesToRead)
      throws IOException
  {
    // The array is sized up front. If the file is shorter than bytesToRead, readFully throws
    // EOFException; a longer file is read only in part.
    byte[] result = new byte[bytesToRead];
    DataInputStream stream = new DataInputStream(new FileInputStream(file));
    try {
      stream.readFully(result);
    } finally {
      stream.close();
    }
    return result;
  }

  @NotNull
  public static String readFileContentAsUtf8(@NotNull File file)
      throws IOException
  {
    byte[] bytes = readFileContent(file);
    return createUTF8String(bytes);
  }

  @Nullable
  public static String readFileContentAsUtf8OrNull(@NotNull File file) {
    try {
      return readFileContentAsUtf8(file);
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * @return Text file content, read as UTF8, with CR LF sequences (on Win) replaced with single LF sequences.
   */
  @NotNull
  public static String readTextFileContentAsUtf8(File file)
      throws IOException
  {
    String result = readFileContentAsUtf8(file);
    return OS_WINDOWS ? replace(result, "\r\n", "\n") : result;
  }

  @NotNull
  public static String readFileContentAsASCII(File file)
      throws IOException
  {
    byte[] bytes = readFileContent(file);
    StringBuilder builder = new StringBuilder(bytes.length);
    for (byte b : bytes) {
      // Bytes 0x80 and above become spaces, so the result always has one char per byte.
      int bb = b & 0xFF;
      builder.append(bb < 0x80 ? (char) bb : ' ');
    }
    return builder.toString();
  }

  public static void writeFileContent(File file, byte[] content)
      throws IOException
  {
    BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
    try {
      stream.write(content);
    } finally {
      stream.close();
    }
  }

  public static void writeFileContentAsUtf8(File file, String content)
      throws IOException
  {
    writeFileContent(file, getUTF8Bytes(content));
  }

  /**
   * On Win, translates LF into CR LF.
   */
  public static void writeTextFileContentAsUtf8(File file, String content) throws IOException {
    writeFileContentAsUtf8(file, OS_WINDOWS ? replace(content, "\n", "\r\n") : content);
  }

  public static String[] readFileAsLines(File file)
      throws IOException
  {
    ArrayList<String> result = new ArrayList<>();
    // FileReader and InputStreamReader without a charset decode with the platform default, not
    // UTF-8.
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      String s;
      while ((s = reader.readLine()) != null) {
        result.add(s);
      }
    } finally {
      reader.close();
    }
    return result.toArray(new String[result.size()]);
  }

  public static String[] readStreamAsLines(InputStream stream)
      throws IOException
  {
    ArrayList<String> result = new ArrayList<>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    try {
      String s;
      while ((s = reader.readLine()) != null) {
        result.add(s);
      }
    } finally {
      reader.close();
    }
    return result.toArray(new String[result.size()]);
  }

  public static boolean equalPaths(@NotNull File file1, @NotNull File file2) {
    // Case is ignored on Windows even when both canonical paths were found.
    return OS_WINDOWS
        ? normalize(file1).equalsIgnoreCase(normalize(file2))
        : normalize(file1).equals(normalize(file2));
  }

  public static void deleteSafe(@NotNull File file) {
    // The delete result is discarded; failure is silent.
    file.delete();
  }

  public static void mkdirsSafe(@NotNull File dir) {
    dir.mkdirs();
  }

  /**
   * Contents are removed first, and the root itself last, since a directory can be deleted only
   * once it is empty.
   */
  public static void deleteTreeSafe(@NotNull File file) {
    try {
      visitDirectory(file, new DirectoryVisitorAdapter() {
        public void visitFile(@NotNull File f) {
          deleteSafe(f);
        }

        public void visitDirectoryAfterVisitingContent(@NotNull File f) {
          deleteSafe(f);
        }
      });
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    deleteSafe(file);
  }

  public static boolean equalBinaryFiles(@NotNull String file1, @NotNull String file2)
      throws IOException
  {
    byte[] buffer1 = new byte[128 * 1024];
    byte[] buffer2 = new byte[buffer1.length];

    // Different lengths settle the answer without opening either file.
    if (new File(file1).length() != new File(file2).length()) {
      return false;
    }

    InputStream s1 = new BufferedInputStream(new FileInputStream(file1));
    try {
      DataInputStream s2 = new DataInputStream(new BufferedInputStream(new FileInputStream(file2)));
      try {
        int length;
        while ((length = s1.read(buffer1)) != -1) {
          // s1 may return fewer bytes than the buffer holds; readFully reads exactly that many
          // from s2 so the two buffers stay aligned.
          s2.readFully(buffer2, 0, length);
          for (int i = 0; i < length; i++) {
            if (buffer1[i] != buffer2[i]) {
              return false;
            }
          }
        }
      } finally {
        s2.close();
      }
    } finally {
      s1.close();
    }
    return true;
  }

  @NotNull
  public static File[] listFilesSafe(@NotNull File directory) {
    return notNull(directory.listFiles(), FILE_EMPTY_ARRAY);
  }

  public static boolean isAllowedFileNameCharacter(char c) {
    // Control characters below 32 are rejected together with the reserved characters listed below.
    if (c < 32) {
      return false;
    }

    final String notAllowedChars = "\\/<>|\":?*";
    return notAllowedChars.indexOf(c) < 0;
  }

  /**
   * @return first character not allowed in file names (according to win and unix file systems), or null if there is none
   */
  @Nullable
  public static Character findFirstNonAllowedFileNameCharacter(@NotNull String name) {
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (!isAllowedFileNameCharacter(ch)) {
        return ch;
      }
    }
    return null;
  }

  public static String toFileNamePart(@NotNull String name) {
    StringBuilder result = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (isAllowedFileNameCharacter(ch)) {
        result.append(ch);
      } else {
        // Each rejected character becomes '-', so the length of the result equals the length of
        // the input.
        result.append('-');
      }
    }
    return result.toString();
  }

  public static File createTempFile(@NotNull String prefix, @NotNull String extension)
      throws IOException
  {
    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    Random random = new Random();
    // Tries numbers 1..99 in order, then random ones. createNewFile is atomic, so two concurrent
    // callers never receive the same file. The loop ends only once a file is created or an
    // IOException is thrown.
    for (int i = 1; ; i++) {
      int runningNumber;
      if (i < 100) {
        runningNumber = i;
      } else {
        // abs(Integer.MIN_VALUE) stays negative, so a name may contain "-2147483648".
        runningNumber = abs(random.nextInt());
      }

      File f = new File(tmpDir, prefix + runningNumber + extension);
      if (f.createNewFile()) {
        return f;
      }
    }
  }

  public interface DirectoryVisitor {
    void visitFile(@NotNull File file)
        throws IOException;

    void visitDirectoryBeforeVisitingContent(@NotNull File directory)
        throws IOException;

    void visitDirectoryAfterVisitingContent(@NotNull File directory)
        throws IOException;
  }

  /**
   * No-op implementation of every callback, so subclasses override only the events they need.
   */
  public static class DirectoryVisitorAdapter
      implements DirectoryVisitor
  {
    public void visitFile(@NotNull File file)
        throws IOException
    {
    }

    public void visitDirectoryBeforeVisitingContent(@NotNull File directory)
        throws IOException
    {
    }

    public void visitDirectoryAfterVisitingContent(@NotNull File directory)
        throws IOException
    {
    }
  }
}

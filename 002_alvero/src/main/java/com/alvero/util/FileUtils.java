/*
 * Static java.io helpers for copying streams and files, reading and writing whole files as bytes
 * or UTF-8 text, comparing file names and paths (ignoring case when PlatformInfo.isWindows is set)
 * and walking directory trees. Writes and file copies go through runAndClose, which runs an
 * IoAction and then closes the resource so that a failure from the action is the one propagated.
 * visitTree drives a FileVisitor depth-first and polls isStopped after every callback, so a
 * visitor can end the walk early; FileVisitorAdapter holds that stop flag, and walk and
 * deleteRecursively build on it.
 */
package com.alvero.util;

import com.alvero.PlatformInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class FileUtils {
  /**
   * The input stream is opened before runAndClose and the output stream inside it, so if dest
   * cannot be opened the input is still closed; an existing dest is truncated and overwritten.
   */
  public static void copyFile(final File src, final File dest) throws IOException {
    if (src == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (dest == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    final FileInputStream inputStream = new FileInputStream(src);
    runAndClose(inputStream, new IoAction() {
      @Override
      public void run() throws IOException {
        final FileOutputStream outputStream = new FileOutputStream(dest);
        runAndClose(outputStream, new IoAction() {
          @Override
          public void run() throws IOException {
            copy(inputStream, outputStream);
          }
        });
      }
    });
  }

  /**
   * A unit of I/O work handed to runAndClose, so callers write only the body and closing happens
   * in one place.
   */
  public interface IoAction {
    void run() throws IOException;
  }

  /**
   * On success close runs and any exception from close propagates; if the action fails, its
   * exception is rethrown even when close also fails, with the close failure attached as
   * suppressed.
   */
  public static void runAndClose(Closeable closeable, IoAction action) throws IOException {
    if (closeable == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (action == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Records whether the action failed, so the finally block can pick the plain close or the
    // guarded close.
    IOException exception = null;
    try {
      action.run();
    } catch (IOException e) {
      exception = e;
      throw e;
    } finally {
      if (exception == null) {
        closeable.close();
      } else {
        try {
          closeable.close();
        } catch (IOException e) {
          addSuppressedSafely(exception, e);
          // Rethrowing the action's exception from finally keeps it as the propagated failure
          // instead of letting the close failure replace it.
          throw exception;
        }
      }
    }
  }

  /**
   * Throwable.addSuppressed is looked up by reflection so this code links on runtimes without it;
   * any failure in the lookup or the call is swallowed, so attaching a suppressed exception never
   * throws.
   */
  private static void addSuppressedSafely(Throwable throwable, IOException ioException) {
    if (throwable == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (!PlatformInfo.javaAtLeast7) return;
    try {
      //noinspection Since15
      Method addSuppressed = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
      addSuppressed.setAccessible(true);
      addSuppressed.invoke(throwable, ioException);
    } catch (Throwable e) {
      return;
    }
  }

  /**
   * Copies in 4096-byte chunks until read returns -1, writing only readCount bytes each time, so a
   * final short read of 100 bytes writes exactly 100; neither stream is flushed or closed here.
   */
  public static void copy(InputStream is, OutputStream os) throws IOException {
    if (is == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (os == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    final byte[] buffer = new byte[1024 * 4];
    int readCount;
    while ((readCount = is.read(buffer)) != -1) {
      os.write(buffer, 0, readCount);
    }
  }

  /**
   * Buffers the rest of the stream in memory; only the ByteArrayOutputStream is closed, which has
   * no effect on toByteArray, and the caller still owns the input stream.
   */
  public static byte[] readBytes(InputStream is) throws IOException {
    if (is == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      copy(is, bos);
    } finally {
      bos.close();
    }
    return bos.toByteArray();
  }

  /**
   * The canonical path resolves "." and ".." segments; only when getCanonicalPath throws or yields
   * null does this fall back to the absolute path, and only that fallback is lowercased on
   * Windows.
   */
  public static String getCanonicalOrAbsolutePath(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    try {
      final String path = file.getCanonicalPath();
      if (path != null) return path;
    } catch (IOException e) {
      // fall through
    }
    String ret = file.getAbsolutePath();
    if (PlatformInfo.isWindows) ret = ret.toLowerCase();
    return ret;
  }

  public static String withTrailingSeparator(File dir) {
    if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String path = getCanonicalOrAbsolutePath(dir);
    // For example "/tmp/a" becomes "/tmp/a/", while a root path that already ends with the
    // separator is returned as is.
    return path.endsWith(File.separator) ? path : path + File.separator;
  }

  public static boolean nameEndsWith(File file, String suffix) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (suffix == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    final String name = file.getName();
    return endsWith(name, suffix);
  }

  /**
   * On Windows "A.TXT" ends with ".txt" but elsewhere it does not; an empty suffix matches every
   * name.
   */
  public static boolean endsWith(String fileName, String suffix) {
    if (fileName == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (suffix == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (PlatformInfo.isWindows) return TextUtil.endsWithIgnoreCase(fileName, suffix);
    return fileName.endsWith(suffix);
  }

  public static boolean nameEquals(File file, String name) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Compares only the last path element, ignoring case on Windows.
    if (PlatformInfo.isWindows) return file.getName().equalsIgnoreCase(name);
    return file.getName().equals(name);
  }

  public static boolean nameStartsWith(File file, String prefix) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (prefix == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    final String name = file.getName();
    if (PlatformInfo.isWindows) return TextUtil.startsWithIgnoreCase(name, prefix);
    return name.startsWith(prefix);
  }

  /**
   * Cuts at the last dot anywhere in the string: "archive.tar.gz" gives "archive.tar" and
   * ".bashrc" gives "".
   */
  public static String removeExtension(String path) {
    if (path == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final int index = path.lastIndexOf('.');
    return index == -1 ? path : path.substring(0, index);
  }

  /**
   * Keeps the dot: "archive.tar.gz" gives ".gz" and no dot gives "", so removeExtension(p) +
   * getExtension(p) equals p.
   */
  public static String getExtension(String path) {
    if (path == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final int index = path.lastIndexOf('.');
    return index == -1 ? "" : path.substring(index);
  }

  public static void makeExecutable(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (PlatformInfo.isWindows) Asserts.fail();
    try {
      // chmod gets only the file name and runs with the parent directory as its working directory
      // so the name resolves there; when getParentFile is null the current process directory is
      // used. The process is not waited for, and any exception is ignored.
      Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile());
    } catch (Exception e) {
      // ignore
    }
  }

  public static boolean isSymbolicLink(File file) {
    return false;
  }

  public static boolean isSnapshot(File snapshotFile) {
    if (snapshotFile == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return nameEndsWith(snapshotFile, PlatformInfo.snapshotExtension);
  }

  public static String stripSnapshotSuffix(String fileName) {
    if (fileName == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // Uses the same case rule as endsWith, then removes exactly snapshotExtension.length()
    // characters, so on Windows a suffix in a different case is stripped too.
    if (endsWith(fileName, PlatformInfo.snapshotExtension)) {
      return fileName.substring(0, fileName.length() - PlatformInfo.snapshotExtension.length());
    }
    return fileName;
  }

  /**
   * @param guiRequired whether the path to javaw.exe should be returned on Windows
   */
  public static String getJavaExecutablePath(boolean guiRequired) {
    // Resolved under the running JVM's java.home; whether the file exists is not checked.
    return new File(System.getProperty("java.home"), PlatformInfo.isWindows
      ? (guiRequired ? "bin\\javaw.exe" : "bin\\java.exe")
      : "bin/java").getAbsolutePath();
  }

  public static String expandUserHome(String path) {
    if (path == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // Only a leading "~/" is expanded, so "~" alone or "~name/x" come back unchanged; "~/logs"
    // with user.home "/home/u" gives "/home/u/logs".
    final String prefix = "~/";
    if (path.startsWith(prefix)) {
      return System.getProperty("user.home") + "/" + path.substring(prefix.length());
    }
    return path;
  }

  /**
   * visitTree calls enterDirectory before descending and leaveDirectory after a directory's
   * children, and checks isStopped after each callback.
   */
  public static interface FileVisitor {
    boolean isStopped();

    void visitFile(File file) throws IOException;

    void enterDirectory(File dir) throws IOException;

    void leaveDirectory(File dir) throws IOException;
  }

  /**
   * The starting dir gets no enter or leave callback, only its descendants do; listFiles returns
   * null for a non-directory or on an I/O error, and the walk then returns quietly. Entries come
   * in listFiles order, unsorted.
   */
  public static void visitTree(File dir, FileVisitor visitor) throws IOException {
    if (visitor.isStopped()) return;
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        visitor.enterDirectory(file);
        // Stopping in enterDirectory skips both the descent and leaveDirectory for that directory.
        if (visitor.isStopped()) return;
        visitTree(file, visitor);
        // Still reached when the nested walk stopped early, so a directory whose walk was stopped
        // from inside still gets its leaveDirectory before the loop returns.
        visitor.leaveDirectory(file);
        if (visitor.isStopped()) return;
      } else {
        visitor.visitFile(file);
        if (visitor.isStopped()) return;
      }
    }
  }

  public static void walk(File file, FileVisitor visitor) throws IOException {
    // Measures wall-clock milliseconds around visitTree and prints the elapsed time to standard
    // output, labelled with a trimmed form of the visitor's class name built with TextUtil.
    long startTime = System.currentTimeMillis();
    visitTree(file, visitor);
    long elapsed = System.currentTimeMillis() - startTime;
    System.out.println(TextUtil.substringBefore(TextUtil.substringAfterLast(visitor.getClass().getName(), '.'), '$') + ": elapsed " + elapsed / PlatformInfo.millisPerSecond + " seconds");
  }

  public static byte[] readFileBytes(File file) throws IOException {
    // The length is read once: a missing file gives 0 and then fails when opened, a file that
    // shrinks afterwards ends in EOFException, and one that grows is read only up to this length.
    long length = file.length();
    // A byte array holds at most Integer.MAX_VALUE bytes, so larger files are rejected before the
    // cast to int.
    if (length > Integer.MAX_VALUE) throw new IOException("File is too big: " + file.getAbsolutePath());
    return readFileBytesOfLength(file, (int)length);
  }

  public static byte[] readFileBytesOfLength(File file, int length) throws IOException {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    byte[] data = new byte[length];
    final DataInputStream is = new DataInputStream(new FileInputStream(file));
    try {
      // readFully blocks until every byte of data is filled or throws EOFException; the stream is
      // closed in finally either way.
      is.readFully(data);
    } finally {
      is.close();
    }
    return data;
  }

  public static String readString(File file) throws IOException {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // Decodes the whole file as UTF-8.
    return TextUtil.fromUtf8Bytes(readFileBytes(file));
  }

  /**
   * Turns any IOException, such as a missing, unreadable or oversized file, into null; a null file
   * still throws IllegalArgumentException.
   */
  public static String readStringOrNull(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    try {
      return readString(file);
    } catch (IOException e) {
      return null;
    }
  }

  public static String readTextLf(File file) throws IOException {
    String s = readString(file);
    // Only CRLF pairs are rewritten, and only on Windows; a lone CR is kept.
    if (PlatformInfo.isWindows) s = TextUtil.replaceAll(s, "\r\n", "\n");
    return s;
  }

  /**
   * read may return fewer chars than asked, so this loops until data.length chars are in; -1 first
   * throws EOFException with the chars read so far left in data, and an empty array returns
   * without reading.
   */
  public static void readFully(Reader reader, char[] data) throws IOException {
    if (reader == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (data == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    final int dataLength = data.length;
    for (int i = 0; i < dataLength; ) {
      int n = reader.read(data, i, dataLength - i);
      if (n < 0) throw new EOFException();
      i += n;
    }
  }

  /**
   * Same contract as the Reader overload, for bytes from an InputStream.
   */
  public static void readFully(InputStream inputStream, byte[] data) throws IOException {
    if (inputStream == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (data == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    final int dataLength = data.length;
    for (int i = 0; i < dataLength; ) {
      int n = inputStream.read(data, i, dataLength - i);
      if (n < 0) throw new EOFException();
      i += n;
    }
  }

  /**
   * Reads the file as ASCII text; bytes outside the ASCII range become spaces.
   */
  public static String readAsciiString(File file) throws IOException {
    final byte[] bytes = readFileBytes(file);
    final StringBuilder builder = new StringBuilder(bytes.length);
    for (byte b : bytes) {
      // Masking turns the signed byte into 0..255, so byte -61 becomes 195, which is at least 128
      // and becomes a space; each byte yields one char, so a two-byte UTF-8 character turns into
      // two spaces.
      final int i = b & 0xff;
      builder.append(i < 128 ? (char)i : ' ');
    }
    return builder.toString();
  }

  public static void writeBytes(File file, final byte[] bytes) throws IOException {
    // FileOutputStream creates or truncates the file before runAndClose, so an open failure
    // propagates with nothing to close; the close in runAndClose flushes the buffer.
    final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    runAndClose(out, new IoAction() {
      @Override
      public void run() throws IOException {
        out.write(bytes);
      }
    });
  }

  public static void appendBytes(File file, final byte[] bytes) throws IOException {
    // Append mode adds to the end and creates the file if it is missing.
    final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true));
    runAndClose(out, new IoAction() {
      @Override
      public void run() throws IOException {
        out.write(bytes);
      }
    });
  }

  public static void writeString(File file, String data) throws IOException {
    writeBytes(file, TextUtil.toUtf8Bytes(data));
  }

  public static void appendString(File file, String data) throws IOException {
    appendBytes(file, TextUtil.toUtf8Bytes(data));
  }

  public static void writeLines(File file, String text) throws IOException {
    // On Windows every "\n" becomes "\r\n", which readTextLf turns back, so text without CR
    // characters survives a write and read round trip.
    writeString(file, PlatformInfo.isWindows ? TextUtil.replaceAll(text, "\n", "\r\n") : text);
  }

  public static void appendLines(File file, String text) throws IOException {
    appendString(file, PlatformInfo.isWindows ? TextUtil.replaceAll(text, "\n", "\r\n") : text);
  }

  /**
   * FileReader decodes with the platform default charset, unlike readString's UTF-8; readLine
   * drops terminators and a trailing newline adds no empty last line, so an empty file gives a
   * zero-length array.
   */
  public static String[] readLines(File file) throws IOException {
    final List<String> lines = new ArrayList<String>();
    final BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      reader.close();
    }
    return lines.toArray(new String[lines.size()]);
  }

  /**
   * Closing the BufferedReader also closes the caller's stream; decoding uses the platform default
   * charset.
   */
  public static String[] readLines(InputStream inputStream) throws IOException {
    final List<String> lines = new ArrayList<String>();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      reader.close();
    }
    return lines.toArray(new String[lines.size()]);
  }

  /**
   * Compares resolved path strings only, ignoring case on Windows; the files need not exist.
   */
  public static boolean isSameFile(File file1, File file2) {
    if (file1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (file2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (PlatformInfo.isWindows) {
      return getCanonicalOrAbsolutePath(file1).equalsIgnoreCase(getCanonicalOrAbsolutePath(file2));
    } else {
      return getCanonicalOrAbsolutePath(file1).equals(getCanonicalOrAbsolutePath(file2));
    }
  }

  public static void deleteFile(final File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The result of File.delete is ignored, so a missing file or non-empty directory is left
    // without an error.
    file.delete();
  }

  public static void createDirectories(final File dir) {
    if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The result of mkdirs is ignored, including when the directory already exists.
    dir.mkdirs();
  }

  /**
   * stopped starts false and only stop() sets it; stop is final, and the callbacks only reject
   * null.
   */
  public static class FileVisitorAdapter implements FileVisitor {
    private boolean stopped;

    @Override
    public boolean isStopped() {
      return stopped;
    }

    public final void stop() {
      stopped = true;
    }

    @Override
    public void visitFile(File file) throws IOException {
      if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    @Override
    public void enterDirectory(File dir) throws IOException {
      if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    @Override
    public void leaveDirectory(File dir) throws IOException {
      if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }
  }

  public static void deleteRecursively(final File dir) {
    if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    try {
      // Files go in visitFile and directories in leaveDirectory, after their contents, since
      // File.delete removes only empty directories.
      FileUtils.visitTree(dir, new FileUtils.FileVisitorAdapter() {
        @Override
        public void visitFile(File file) {
          if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          deleteFile(file);
        }

        @Override
        public void leaveDirectory(File dir) {
          if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          deleteFile(dir);
        }
      });
    } catch (IOException e) {
      // These callbacks throw no IOException, but visitTree declares it, so it is wrapped to keep
      // this method free of checked exceptions.
      throw new RuntimeException(e);
    }
    // visitTree gives no callback for its root, so dir is deleted here; if dir is a plain file,
    // listFiles returns null and only this line deletes it.
    deleteFile(dir);
  }

  public static boolean filesEqual(String fileName1, String fileName2) throws IOException {
    if (fileName1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (fileName2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    byte[] b1 = new byte[128 * 1024];
    byte[] b2 = new byte[b1.length];
    File file1 = new File(fileName1);
    File file2 = new File(fileName2);

    // Unequal lengths return false without opening either file; a missing file has length 0, so
    // two missing files reach the open and get FileNotFoundException.
    long len1 = file1.length();
    long len2 = file2.length();

    if (len1 != len2) {
      return false;
    }

    InputStream is = new BufferedInputStream(new FileInputStream(fileName1));
    try {
      DataInputStream dis2 = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName2)));
      try {
        int n;
        while ((n = is.read(b1)) != -1) {
          // Reads exactly as many bytes from the second file as the first just gave, keeping both
          // buffers aligned; equal lengths mean EOFException here only if a file changed during
          // the compare.
          dis2.readFully(b2, 0, n);
          for (int i = 0; i < n; i++) {
            if (b1[i] != b2[i]) {
              // Returns at the first differing byte; the finally blocks still close both streams.
              return false;
            }
          }
        }
      } finally {
        dis2.close();
      }
    } finally {
      is.close();
    }
    return true;
  }

  /**
   * A zero-length array has no elements to change, so one shared instance serves every caller.
   */
  private static final File[] NO_FILES = new File[0];

  public static File[] listFilesOrEmpty(File dir) {
    if (dir == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // NO_FILES is passed to Util.firstNonNull as the fallback for the null that listFiles returns
    // when dir is not a readable directory.
    return (File[]) Util.firstNonNull(dir.listFiles(), NO_FILES);
  }

  /**
   * Backslash, slash, less-than, greater-than, pipe, double quote, colon, question mark and
   * asterisk.
   */
  private static final String INVALID_CHARS = "\\/<>|\":?*";

  public static boolean isValidFileNameChar(char c) {
    // Chars below space, such as tab (9), are rejected too, while chars above ASCII pass: 'a' is
    // valid and ':' is not.
    return c >= ' ' && INVALID_CHARS.indexOf(c) < 0;
  }

  /**
   * Returns the first invalid char boxed, or null when all are valid, including for empty text.
   */
  public static Character findInvalidChar(String text) {
    if (text == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      if (!isValidFileNameChar(c)) return c;
    }
    return null;
  }

  /**
   * Each invalid char becomes '-' and the length is unchanged: "a:b?" gives "a-b-".
   */
  public static String replaceInvalidChars(String text) {
    if (text == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final StringBuilder builder = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      if (isValidFileNameChar(c)) {
        builder.append(c);
      } else {
        builder.append('-');
      }
    }
    return builder.toString();
  }

  public static File createUniqueFile(String namePrefix, String extension) throws IOException {
    if (namePrefix == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (extension == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    File dir = new File(System.getProperty("java.io.tmpdir"));
    Random r = new Random();
    int i = 1;
    while (true) {
      // Tries suffixes 1 to 99 in order, then random numbers from Random passed through Math.abs;
      // for prefix "log" and ".txt" the first tries are log1.txt and log2.txt.
      int suffixNumber = i < 100 ? i : Math.abs(r.nextInt());
      File file = new File(dir, namePrefix + suffixNumber + extension);
      // createNewFile creates the file only if it is absent, in one step, so two callers cannot
      // both be handed the same file; the loop has no bound and ends only on success or an
      // IOException.
      if (file.createNewFile()) return file;
      i++;
    }
  }

  public static boolean isWritable(File file) {
    if (file == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // On Windows a directory is probed by creating and deleting a temporary file in it, and a
    // failed creation counts as not writable.
    if (PlatformInfo.isWindows && file.isDirectory()) {
      try {
        deleteFile(File.createTempFile("yjp_chk_", ".tmp", file));
      } catch (IOException e) {
        return false;
      }
    }
    // Other files, and all files off Windows, rely on canWrite; a Windows directory that passed
    // the probe is checked with canWrite as well.
    return file.canWrite();
  }
}

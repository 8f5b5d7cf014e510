/*
 * Static helpers for file and stream I/O: copying, reading and writing bytes, text and lines, name
 * and path tests, recursive traversal and deletion, and content comparison. Several methods branch
 * on AgentSettings.isWindows: there, file names are lowercased before matching, paths are compared
 * ignoring case, and line endings are converted between \n and \r\n when text is written or
 * normalized on read. Traversal goes through visitFiles, which drives a FileVisitor depth first;
 * deleteRecursively builds on it. Methods that open files close them in finally blocks, so handles
 * are released even when a read or write fails.
 */
package com.alvero.util;

import com.alvero.AgentSettings;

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

import org.jetbrains.annotations.NotNull;

public final class FileUtils {

  /**
   * The output stream is opened only after the input opens, and each is closed in its own finally
   * block, so a failure opening the target still closes the source.
   */
  public static void copyFile(@NotNull File from, @NotNull File to) throws IOException {
    final InputStream is = new FileInputStream(from);
    try {
      final OutputStream os = new FileOutputStream(to);
      try {
        copyStream(is, os);
      } finally {
        os.close();
      }
    } finally {
      is.close();
    }
  }

  /**
   * Copies in 4096-byte chunks until end of input; neither stream is closed or flushed here, which
   * stays with the caller.
   */
  public static void copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[4096];
    int size;
    while ((size = input.read(buffer)) != -1) {
      output.write(buffer, 0, size);
    }
  }

  /**
   * Returns the canonical path when it can be resolved; otherwise it falls back to the absolute
   * path, lowercased on Windows only in that fallback case.
   */
  @NotNull
  public static String getNormalizedPath(@NotNull File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException ignore) {
    }

    String absPath = file.getAbsolutePath();

    if (AgentSettings.isWindows) {
      absPath = absPath.toLowerCase();
    }

    return absPath;
  }

  /**
   * On Windows only the file's name is lowercased, not the name argument, so a suffix must be
   * given in lowercase to match there.
   */
  public static boolean endsWithName(@NotNull File file, @NotNull String name) {
    String fileName = file.getName();
    if (AgentSettings.isWindows) {
      fileName = fileName.toLowerCase();
    }
    return fileName.endsWith(name);
  }

  public static boolean startsWithName(@NotNull File file, @NotNull String name) {
    String fileName = file.getName();
    if (AgentSettings.isWindows) {
      fileName = fileName.toLowerCase();
    }
    return fileName.startsWith(name);
  }

  /**
   * @param fileName
   *        file name, not extension
   */
  public static String stripExtension(@NotNull String fileName) {
    // Uses the last dot: "archive.tar.gz" gives "archive.tar", and ".profile" gives an empty
    // string.
    int pos = fileName.lastIndexOf('.');

    if (pos == -1) {
      return fileName;
    } else {
      return fileName.substring(0, pos);
    }
  }

  /**
   * @param fileName
   *        file name, not extension
   * 
   * @return
   *         extension including dot symbol
   */
  public static String getExtension(@NotNull String fileName) {
    // "archive.tar.gz" gives ".gz"; a name without a dot gives an empty string.
    int pos = fileName.lastIndexOf('.');

    if (pos == -1) {
      return "";
    } else {
      return fileName.substring(pos);
    }
  }

  /**
   * Runs chmod in the parent directory on the bare name and waits for it; errors are ignored, so
   * success is not guaranteed.
   */
  public static void makeExecutable(@NotNull File file) {
    if (AgentSettings.isWindows) {
      Asserts.fail();
    }

    try {
      Runtime.getRuntime().exec(new String[]{"chmod", "ugoa+x", file.getName()}, null, file.getParentFile()).waitFor();
    } catch (Exception e) {
    }
  }

  /**
   * Symbolic links are not detected.
   * 
   * @return
   *        always false
   */
  public static boolean isSymlink(File file) {
    return false;
  }

  public static boolean isSnapshotFile(File file) {
    return endsWithName(file, AgentSettings.SNAPSHOT_EXTENSION);
  }

  /**
   * On Windows, javaw.exe is chosen when a GUI is required and java.exe otherwise; other systems
   * always use bin/java under the java.home directory.
   */
  public static String getJavaExecutablePath(boolean guiRequired) {
    return new File(System.getProperty("java.home"),
                    AgentSettings.isWindows ?
                    (guiRequired ? "bin\\javaw.exe" : "bin\\java.exe") :
                    "bin/java")
                                  .getAbsolutePath();
  }

  @NotNull
  public static String expandHomeDirectory(@NotNull String file) {
    // Only a leading "~/" is expanded: "~/logs" becomes the user home plus "/logs", while "~"
    // alone or "~name/x" is returned unchanged.
    if (file.startsWith("~/")) {
      return System.getProperty("user.home") + "/" + file.substring("~/".length());
    } else {
      return file;
    }
  }

  /**
   * Walks the tree depth first: each subdirectory gets enterDirectory, then all its contents, then
   * exitDirectory. The starting directory itself is never passed to the visitor, and children come
   * in the order listFiles returns them.
   */
  public static void visitFiles(File file, FileVisitor visitor) throws IOException {
    File[] children = file.listFiles();
    if (children == null) {
      // not a directory or an I/O error
      return;
    }
    for (File child : children) {
      // a link to a directory is visited as a file, not followed
      if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
        visitor.enterDirectory(child);
        visitFiles(child, visitor);
        visitor.exitDirectory(child);
      } else {
        visitor.visitFile(child);
      }
    }
  }

  /**
   * Prints the elapsed time in whole seconds by integer division, so a 1999 ms walk reports 1
   * second; the label comes from the visitor's class name via Strings helpers.
   */
  public static void visitFilesWithTiming(File file, FileVisitor visitor) throws IOException {
    long started = System.currentTimeMillis();
    visitFiles(file, visitor);
    long finished = System.currentTimeMillis();
    System.out.println(Strings.getFirstToken(Strings.getLastToken(visitor.getClass().getName(), "."), "$") + ": "
                       + "elapsed " + (finished - started) / 1000 + " seconds");
  }

  @NotNull
  public static byte[] readBytes(File file) throws IOException {
    // Lengths above Integer.MAX_VALUE cannot fit in one byte array, so such files are rejected
    // before allocation.
    long fileLength = file.length();
    if (fileLength > Integer.MAX_VALUE) {
      throw new IOException("File is too big: " + file.getAbsolutePath());
    }
    return readBytesOfLength(file, (int)fileLength);
  }

  @NotNull
  public static byte[] readBytesOfLength(@NotNull File file, int length) throws IOException {
    byte[] bytes = new byte[length];
    DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
    try {
      // readFully throws if the file holds fewer than length bytes; extra bytes beyond length are
      // not read.
      inputStream.readFully(bytes);
    } finally {
      inputStream.close();
    }
    return bytes;
  }

  @NotNull
  public static String readText(File file) throws IOException {
    byte[] bytes = readBytes(file);
    // Decodes the whole file as UTF-8.
    return new String(bytes, "utf-8");
  }

  @NotNull
  public static String readTextNormalized(File file) throws IOException {
    String text = readText(file);
    if (AgentSettings.isWindows) {
      // Turns Windows line endings into \n, undoing the conversion done by writeText.
      text = Strings.replace(text, "\r\n", "\n");
    }
    return text;
  }

  @NotNull
  public static String readAsciiText(File file) throws IOException {
    byte[] source = readBytes(file);

    StringBuilder sb = new StringBuilder(source.length);
    for (byte b : source) {
      // bytes outside the ASCII range become zero characters
      sb.append((char)(b >= 0 ? b : 0));
    }
    return sb.toString();
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    // FileOutputStream creates or truncates the file; closing the buffered stream flushes it
    // first.
    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
    try {
      outputStream.write(bytes);
    } finally {
      outputStream.close();
    }
  }

  public static void writeRawText(File file, String text) throws IOException {
    // Writes the UTF-8 bytes of the text exactly, with no line-ending conversion.
    writeBytes(file, Strings.getUTF8Bytes(text));
  }

  public static void writeText(File file, String text) throws IOException {
    if (AgentSettings.isWindows) {
      // On Windows each \n is written as \r\n.
      text = Strings.replace(text, "\n", "\r\n");
    }
    writeRawText(file, text);
  }

  public static String[] readLines(File file) throws IOException {
    ArrayList<String> result = new ArrayList<String>();
    // FileReader decodes with the platform default charset, unlike readText, which always uses
    // UTF-8.
    BufferedReader reader = new BufferedReader(new FileReader(file));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        result.add(line);
      }
    } finally {
      reader.close();
    }
    return result.toArray(new String[result.size()]);
  }

  public static String[] readLinesFrom(InputStream inputStream) throws IOException {
    ArrayList<String> result = new ArrayList<String>();
    // The reader wraps the caller's stream, so closing it in the finally block also closes that
    // stream.
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        result.add(line);
      }

    } finally {
      reader.close();
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Compares normalized paths, ignoring case on Windows, so the files themselves are not opened.
   */
  public static boolean isSameFile(@NotNull File f1, @NotNull File f2) {
    if (AgentSettings.isWindows) {
      return getNormalizedPath(f1).equalsIgnoreCase(getNormalizedPath(f2));
    }

    return getNormalizedPath(f1).equals(getNormalizedPath(f2));
  }

  public static void deleteFile(@NotNull File f) {
    // The boolean result of delete is ignored, so a failed deletion passes silently.
    f.delete();
  }

  public static void makeDirectories(@NotNull File f) {
    // The result of mkdirs is ignored; an existing directory or a failure looks the same to the
    // caller.
    f.mkdirs();
  }

  /**
   * Files are deleted as they are visited and each subdirectory on exit, after its contents, so
   * directories are empty when deleted; the root is deleted last. A link to a directory is deleted
   * as a file, so its target is left in place.
   */
  public static void deleteRecursively(@NotNull final File dir) {
    try {
      FileUtils.visitFiles(dir, new FileUtils.FileVisitorAdapter() {
        @Override
        public void visitFile(@NotNull File file) {
          FileUtils.deleteFile(file);
        }

        @Override
        public void exitDirectory(File dirToDelete) {
          FileUtils.deleteFile(dirToDelete);
        }
      });
    } catch (IOException e) {
      // The anonymous visitor throws no IOException, but visitFiles declares it, so it is wrapped
      // as unchecked.
      throw new RuntimeException(e);
    }
    FileUtils.deleteFile(dir);
  }

  /**
   * @return
   *        true if and only if contents of specified files are the same
   */
  public static boolean hasSameContent(@NotNull String file1, @NotNull String file2) throws IOException {
    byte[] buf1 = new byte[128 * 1024];
    byte[] buf2 = new byte[buf1.length];

    // Files of different lengths are reported different without being opened.
    if (new File(file1).length() != new File(file2).length()) {
      return false;
    }

    // Blocks of up to 128 KiB are read from the first file, and exactly the same count is taken
    // from the second, so the buffers always line up; a 300 KiB pair needs at least three rounds.
    InputStream is1 = new BufferedInputStream(new FileInputStream(file1));
    try {
      DataInputStream is2 = new DataInputStream(new BufferedInputStream(new FileInputStream(file2)));
      try {
        int n;
        while ((n = is1.read(buf1)) != -1) {
          // at this pos same number of bytes should be read
          is2.readFully(buf2, 0, n);
          for (int i = 0; i < n; i++) {
            if (buf1[i] != buf2[i]) {
              return false;
            }
          }
        }
      } finally {
        is2.close();
      }
    } finally {
      is1.close();
    }

    // lengths are equal and all bytes matched
    return true;
  }

  @NotNull
  public static File[] listChildFiles(@NotNull File dir) {
    // A null listing, for a path that is not a directory or cannot be read, is replaced by the
    // shared empty array.
    return Util.notNull(dir.listFiles(), EMPTY_FILES);
  }

  /**
   * No-op implementation of every FileVisitor callback, so a subclass overrides only the callbacks
   * it needs, as deleteRecursively does.
   */
  public static class FileVisitorAdapter implements FileVisitor {

    public void visitFile(@NotNull File file) throws IOException {
    }

    public void enterDirectory(File directory) throws IOException {
    }

    public void exitDirectory(File directory) throws IOException {
    }
  }

  /**
   * Callbacks used by visitFiles: enterDirectory and exitDirectory bracket each subdirectory, and
   * visitFile receives everything else, including links to directories.
   */
  public interface FileVisitor {
    void visitFile(@NotNull File file) throws IOException;

    void enterDirectory(File directory) throws IOException;

    void exitDirectory(File directory) throws IOException;
  }

  /**
   * Shared zero-length result for listChildFiles; an empty array has nothing to modify, so one
   * instance can be returned to every caller.
   */
  private static final File[] EMPTY_FILES = new File[0];
}

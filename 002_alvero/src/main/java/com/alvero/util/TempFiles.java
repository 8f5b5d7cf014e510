package com.alvero.util;

import com.alvero.PlatformInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Constants and methods for creating and listing temporary files
 */
public final class TempFiles
{
  public static final String IDE_DIR_SUFFIX = ".ynp_ide";
  public static final String UI_DIR_SUFFIX = ".ynp_20071015_ui";

  /**
   * Cached directory for temporary files
   */
  private static File tempDir;


  /**
   * Creates and returns a new temporary file. This temp file is automatically deleted on JVM exit.
   *
   * @return newly-created temporary file, or null on failure
   */
  public static File createTempFile(final String prefix, final int seqNo)
  {
    if (prefix == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    try {
      // The file name is the prefix followed by the sequence number, for example "snap" and 3 give
      // "snap3". An existing file or link with that name is never reused: the call then fails.
      final File result = new File(getTempDir(), prefix + seqNo);

      /* Touch the created file */
      if (!result.createNewFile())
        return null;
      // Only a file this call has created is registered for deletion on JVM exit.
      result.deleteOnExit();

      return result;
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Lists all temporary files with specified name prefix
   *
   * @return array of temporary files with this prefix
   */
  public static File[] listFilesWithPrefix(final String prefix)
  {
    final File[] allFiles = getTempDir().listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname)
      {
        // Only regular files whose name starts with the prefix are kept; directories are filtered
        // out.
        return pathname.isFile() && pathname.getName().startsWith(prefix);
      }
    });

    final List<File> files = new ArrayList<File>();

    // listFiles returns null if the directory cannot be read; that case yields an empty array.
    if (allFiles != null) {
      for (final File file : allFiles) {
        if (file.isFile()) {
          files.add(file);
        }
      }
    }

    return files.toArray(new File[files.size()]);
  }


  /**
   * Returns a directory to write temporary files into:
   * /tmp if it is writable and the platform is not Windows, otherwise the settings directory.
   */
  public static File getTempDir()
  {
    // The cache is not synchronized, so concurrent first calls may each compute the directory;
    // they all arrive at the same result.
    if (tempDir == null) {
      File result = null;
      if (!PlatformInfo.isWindows) {
        File dir = new File("/tmp");
        if (dir.isDirectory() && dir.canWrite()) {
          result = dir;
        }
      }
      // firstNonNull throws if settingsDir is null, so a missing settings directory fails here
      // instead of returning null.
      tempDir = (File) Util.firstNonNull(result, PlatformInfo.settingsDir);
    }

    if (tempDir == null)
      throw new IllegalStateException("Method must not return null");

    return tempDir;
  }

}

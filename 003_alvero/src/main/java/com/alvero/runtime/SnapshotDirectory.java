/*
 * Picks the directory for snapshots. It uses the caller's path if that is an existing writable
 * directory. Otherwise it uses the path stored in the file AgentSettings.snapshotDirFile, creating
 * it if needed. As a last resort it returns AgentSettings.snapshotsDir, even if that directory
 * could not be created.
 */
package com.alvero.runtime;

import com.alvero.AgentSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class SnapshotDirectory {
  /**
   * Returns null for a null or empty path, and for anything that is not a writable directory after
   * the optional mkdirs.
   */
  private static File checkWritable(String path, boolean create) {
    if (path == null || path.isEmpty()) {
      return null;
    }
    File dir = new File(path);
    if (create && ! dir.exists()) {
      //noinspection ResultOfMethodCallIgnored - ignore potential error, we will check in the next command
      dir.mkdirs();
    }
    return (dir.isDirectory() && dir.canWrite()) ? dir : null;
  }

  public static File getSnapshotDirectory(String directory) {
    File result = checkWritable(directory, false);
    if (result != null) {
      return result;
    }

    File snapshotDirFile = AgentSettings.snapshotDirFile;
    if (snapshotDirFile.isFile()) {
      try {
        long size = snapshotDirFile.length();
        // A file of 2048 bytes or more is skipped. The bytes are decoded as UTF-8 without
        // trimming, so a trailing newline becomes part of the path.
        if (size < 2048) {
          byte[] bytes = new byte[(int) size];
          FileInputStream input = new FileInputStream(snapshotDirFile);
          try {
            //noinspection ResultOfMethodCallIgnored
            input.read(bytes);
          } finally {
            input.close();
          }
          String dir = new String(bytes, "utf-8");
          result = checkWritable(dir, true);
          if (result != null) {
            return result;
          }
        }
      } catch (IOException ignore) {
      }
    }

    File defaultDirectory = AgentSettings.snapshotsDir;
    //noinspection ResultOfMethodCallIgnored
    defaultDirectory.mkdirs();

    return defaultDirectory;
  }
}

/*
 * Picks the snapshot directory: the caller's directory if it already is a writable directory, else
 * a UTF-8 path read from the PlatformInfo.snapshotDirFile setting file when that file is under
 * 2048 bytes and the path can be created and written, else PlatformInfo.snapshotsDir.
 */
package com.alvero.runtime;

import com.alvero.PlatformInfo;
import com.alvero.util.FileUtils;
import com.alvero.util.TextUtil;

import java.io.File;
import java.io.IOException;

public final class SnapshotDirectory {

  /**
   * Null or empty input gives null; with create set, a missing directory is made first, and a
   * failed mkdirs simply leads to null.
   */
  private static File checkWritable(String directory, boolean create) {
    if (directory == null || directory.isEmpty()) return null;
    File directoryFile = new File(directory);
    if (create && !directoryFile.exists()) {
      directoryFile.mkdirs();
    }
    return directoryFile.isDirectory() && FileUtils.isWritable(directoryFile) ? directoryFile : null;
  }

  public static File getSnapshotDirectory(String directory) {
    {
      File result = checkWritable(directory, false);
      if (result != null) return result;
    }
    {
      File snapshotDirFile = PlatformInfo.snapshotDirFile;
      if (snapshotDirFile.isFile()) {
        try {
          long length = snapshotDirFile.length();
          if (length < 2048) {
            byte[] bytes = FileUtils.readFileBytesOfLength(snapshotDirFile, (int) length);
            File result = checkWritable(TextUtil.fromUtf8Bytes(bytes), true);
            if (result != null) return result;
          }
        } catch (IOException ignored) {
        }
      }
    }
    {
      File result = PlatformInfo.snapshotsDir;
      // The mkdirs result is not checked, so the default is returned whether or not it exists.
      result.mkdirs();
      return result;
    }
  }

}

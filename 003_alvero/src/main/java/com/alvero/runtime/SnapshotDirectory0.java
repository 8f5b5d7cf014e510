package com.alvero.runtime;

import com.alvero.AgentSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class SnapshotDirectory0 {
  private static File checkWritable(String name, boolean create) {
    if (name == null || name.isEmpty()) {
      return null;
    }
    File dir = new File(name);
    if (create && ! dir.exists()) {
      //noinspection ResultOfMethodCallIgnored - ignore potential error, we will check in the next command
      dir.mkdirs();
    }
    return (dir.isDirectory() && dir.canWrite()) ? dir : null;
  }

  public static File getSnapshotDirectory(String probeName) {
    File result = checkWritable(probeName, false);
    if (result != null) {
      return result;
    }

    File persistantValue = AgentSettings.snapshotDirFile;
    if (persistantValue.isFile()) {
      try {
        long size = persistantValue.length();
        if (size < 2048) {
          byte[] bytes = new byte[(int) size];
          FileInputStream input = new FileInputStream(persistantValue);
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

    File resultToReturn = defaultDirectory;
    if (resultToReturn == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return resultToReturn;
  }
}

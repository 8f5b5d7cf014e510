package com.alvero.util;

import java.io.File;
import java.io.IOException;

public final class FileChecksum
{
  /**
   * Reads beginning of file in order to calculate checksum. No more than 1024 bytes are used
   *
   * @return checksum
   * @throws IOException if the file cannot be read
   */
  public static int computeChecksum(final File file) throws IOException
  {
    // At most the first 1024 bytes are read, so files that share a longer common start get the
    // same checksum.
    final byte[] data = FileUtils.readFileBytesOfLength(file, 0x400);

    final Checksum checksum = new Checksum();
    checksum.update(data);
    return checksum.getValue();
  }

}

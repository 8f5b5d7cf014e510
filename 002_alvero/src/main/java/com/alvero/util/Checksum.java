package com.alvero.util;

import java.util.zip.CRC32;

/**
 * CRC-32 checksum of the bytes passed to update, as an int.
 */
public final class Checksum {
  private final CRC32 myCrc = new CRC32();

  public void update(byte[] data) {
    if (data == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    myCrc.update(data);
  }

  /**
   * Cast of the unsigned 32-bit CRC: 0xCBF43926 becomes -873187034.
   */
  public int getValue() {
    return (int) myCrc.getValue();
  }
}

/*
 * Encodes and decodes the fields of the profiler's binary messages on DataInput/DataOutput
 * streams. Each packet starts with a header made of the 8-byte MAGIC long followed by a 4-byte
 * packet type from Protocol. Readers check both values and turn an error-type packet into a
 * PresentableException carrying the peer's message. Strings travel as a 4-byte byte count plus
 * UTF-8 bytes, with -1 meaning null, and booleans travel as a single byte. No write method
 * flushes, so callers call flush once a packet is complete.
 */
package com.alvero.runtime;

import com.alvero.util.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * @see Protocol
 */
public final class Packet {
  /**
   * Written first in every header; a reader that sees any other value rejects the stream, which
   * catches a peer using a different format or a read that started at the wrong offset.
   */
  private static final long MAGIC = 987654321;

  private Packet() {
  }

  public static void writeHeader(DataOutputStream output, int packetType) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    writeLong(output, MAGIC);
    writeInt(output, packetType);
  }

  /**
   * The one-argument form writes the header of a success response.
   */
  public static void writeHeader(DataOutputStream output) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    writeHeader(output, Protocol.PACKET_OK_RESP);
  }

  /**
   * Returns the packet type once the magic number checks out. An error packet (PACKET_ERROR_RESP)
   * is followed by a non-null string and never returns normally. A message starting with "Unknown
   * packet type:" becomes the cause under errorMessagePrefix, and any other message becomes the
   * exception text itself.
   */
  public static int readHeader(DataInputStream input, String errorMessagePrefix) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (errorMessagePrefix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    long magicNumber = input.readLong();
    if (MAGIC != magicNumber) {
      throw new IOException("Invalid header magic number:" + magicNumber);
    }

    int packetType = input.readInt();
    if (packetType == Protocol.PACKET_ERROR_RESP) {
      String errorMessage = readStringNotNull(input);
      if (errorMessage.startsWith("Unknown packet type:")) {
        throw new PresentableException(errorMessagePrefix, errorMessage);
      } else {
        throw new PresentableException(errorMessage);
      }
    }
    return packetType;
  }

  public static void readHeaderWithStandardResponse(DataInputStream input) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    readHeader(input, Protocol.PACKET_OK_RESP, Protocol.INCOMPATIBLE_AGENT_MESSAGE);
  }

  /**
   * Error packets have already thrown inside the two-argument readHeader. For a mismatch the shown
   * message is errorMessagePrefix: expecting 1 and reading 100000 gives the cause "Wrong packet
   * type: 100000, expected 1".
   */
  public static void readHeader(DataInputStream input, int expectedPacketType, String errorMessagePrefix) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (errorMessagePrefix == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    int packetType = readHeader(input, errorMessagePrefix);
    if (packetType != expectedPacketType) {
      throw new PresentableException(errorMessagePrefix, "Wrong packet type: " + packetType + ", expected " + expectedPacketType);
    }
  }

  public static void writeInt(DataOutputStream output, int value) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    output.writeInt(value);
  }

  public static int readInt(DataInputStream input) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return input.readInt();
  }

  public static void writeBoolean(DataOutputStream output, boolean value) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // readBoolean reads any nonzero byte back as true.
    output.writeByte(value ? 1 : 0);
  }

  public static boolean readBoolean(DataInputStream input) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return input.readByte() != 0;
  }

  public static void writeBytes(DataOutputStream output, byte[] buffer, int size) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (buffer == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Only the first size bytes of buffer are sent; size must not exceed buffer.length, otherwise
    // the stream's write throws.
    output.write(buffer, 0, size);
  }

  public static int readBytes(DataInputStream input, byte[] buffer) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (buffer == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // A single read may fill only part of the buffer. The return value is the count actually read,
    // or -1 at end of stream, so callers that need a full buffer must loop.
    return input.read(buffer);
  }

  public static void writeLong(DataOutputStream output, long value) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    output.writeLong(value);
  }

  public static long readLong(DataInputStream input) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return input.readLong();
  }

  public static void writeStringNullable(DataOutputStream output, String value) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (value == null) {
      // -1 is the null marker, and readStringNullable turns it back into null.
      output.writeInt(-1);
    } else {
      writeStringNotNull(output, value);
    }
  }

  public static void writeStringNotNull(DataOutputStream output, String value) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // The length prefix counts UTF-8 bytes, not chars: "hé" is written as length 3 followed by the
    // bytes 68 c3 a9.
    final byte[] bytes = Strings.getUTF8Bytes(value);
    output.writeInt(bytes.length);
    for (byte b : bytes) {
      output.writeByte(b);
    }
  }

  public static String readStringNullable(DataInputStream input) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final int stringLength = input.readInt();

    if (stringLength == -1) {
      return null;
    }

    // Any other negative length can only come from corrupt or mismatched data.
    if (stringLength < 0) {
      throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Negative string length: " + stringLength);
    }

    final byte[] bytes;
    // A huge length from a corrupt stream could exhaust memory, so the OutOfMemoryError is turned
    // into a presentable error instead of being passed on.
    try {
      bytes = new byte[stringLength];
    } catch (OutOfMemoryError ignored) {
      throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Cannot allocate " + stringLength + " bytes");
    }
    // readByte throws EOFException if the stream ends before stringLength bytes arrive.
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = input.readByte();
    }

    return new String(bytes, "utf-8");
  }

  public static String readStringNotNull(DataInputStream input) throws IOException {
    if (input == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final String result = readStringNullable(input);
    // Used where the protocol forbids null, such as the message inside an error packet.
    if (result == null) {
      throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Unexpected null string");
    }
    return result;
  }

  public static void flush(DataOutputStream output) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    output.flush();
  }
}

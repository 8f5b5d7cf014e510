/*
 * Tests Packet's wire helpers on in-memory streams. Each value type written reads back the same
 * when read in the same order. An error-response packet becomes a PresentableException carrying
 * its message. A header whose leading long is not the magic number is rejected with an
 * IOException.
 */
package com.alvero.runtime;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class PacketTest {
  @Test
  public void valuesRoundTrip() throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream output = new DataOutputStream(bytes);
    // readHeader returns the packet type written here.
    Packet.writeHeader(output, 104006);
    Packet.writeInt(output, -7);
    Packet.writeLong(output, 1L << 40);
    Packet.writeBoolean(output, true);
    // The non-ASCII character checks that the string encoding keeps it intact.
    Packet.writeStringNotNull(output, "caf\u00e9");
    // A null written as nullable must read back as null, not as an empty string.
    Packet.writeStringNullable(output, null);
    Packet.flush(output);

    final DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(104006, Packet.readHeader(input, "prefix"));
    assertEquals(-7, Packet.readInt(input));
    assertEquals(1L << 40, Packet.readLong(input));
    assertEquals(true, Packet.readBoolean(input));
    assertEquals("caf\u00e9", Packet.readStringNotNull(input));
    assertNull(Packet.readStringNullable(input));
  }

  @Test
  public void errorPacketsAndBadHeadersAreReported() throws IOException {
    assertError(errorPacket("disk full"), "disk full");

    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream output = new DataOutputStream(bytes);
    // A long of 42 sits where the header's magic number belongs, followed by an int; the error
    // message quotes the value read.
    Packet.writeLong(output, 42);
    Packet.writeInt(output, 1);
    try {
      Packet.readHeaderWithStandardResponse(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      fail();
    } catch (IOException e) {
      assertEquals("Invalid header magic number:42", e.getMessage());
    }
  }

  private static byte[] errorPacket(String message) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream output = new DataOutputStream(bytes);
    // An error reply is a header of type PACKET_ERROR_RESP followed by the message string;
    // readHeaderWithStandardResponse turns it into a PresentableException.
    Packet.writeHeader(output, Protocol.PACKET_ERROR_RESP);
    Packet.writeStringNotNull(output, message);
    Packet.flush(output);
    return bytes.toByteArray();
  }

  private static void assertError(byte[] packet, String expectedMessage) throws IOException {
    try {
      Packet.readHeaderWithStandardResponse(new DataInputStream(new ByteArrayInputStream(packet)));
      fail();
    } catch (PresentableException e) {
      assertEquals(expectedMessage, e.getMessage());
    }
  }
}

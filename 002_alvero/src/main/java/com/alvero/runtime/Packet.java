/*
 * Reads and writes a binary message format as static helpers over DataInputStream and
 * DataOutputStream. Each message starts with a header made of an 8-byte magic value and a 4-byte
 * packet type. writeHeader emits the header and readHeader checks it, and then callers write or
 * read the body field by field with the matching method pairs, in the same order on both sides.
 * Strings travel as a 4-byte byte count followed by the encoded bytes, and a count of -1 means
 * null. Negative counts and lengths read back become PresentableException with the incorrect-data
 * message.
 */
package com.alvero.runtime;

import com.alvero.util.TextUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds no state: every method is static, and the private constructor below stops instances from
 * being created.
 */
public final class Packet
{
    /**
     * Written first in every header and compared by readHeader; a mismatch means the stream is not
     * in step with this format, so the read fails at once.
     */
    static final long MAGIC = 987654321;

    private Packet()
    {
    }

    /**
     * Writes 12 bytes, the magic as a long and then the packet type as an int; any body is written
     * afterwards by the caller.
     */
    public static void writeHeader(DataOutputStream dos, int packetType) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        writeLong(dos, MAGIC);
        writeInt(dos, packetType);
    }

    /**
     * Writes a header whose type is PACKET_OK_RESP.
     */
    public static void writeHeader(DataOutputStream dos) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        writeHeader(dos, Protocol.PACKET_OK_RESP);
    }

    /**
     * Returns the type of the next header unless the peer sent an error response. In that case the
     * message string in the body is read and thrown: text starting with "Unknown packet type:" is
     * paired with errorContext, and any other text is thrown on its own.
     */
    public static int readHeader(DataInputStream dis, String errorContext) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (errorContext == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        // readLong throws EOFException if the stream ends before all 8 bytes arrive.
        long magic = dis.readLong();
        if (MAGIC != magic) {
            throw new IOException("Invalid header magic number:" + magic);
        }
        int packetType = dis.readInt();
        if (packetType == Protocol.PACKET_ERROR_RESP) {
            String message = Packet.readStringNotNull(dis);
            if (message.startsWith("Unknown packet type:")) {
                throw new PresentableException(errorContext, message);
            }
            throw new PresentableException(message);
        }
        return packetType;
    }

    /**
     * Requires an OK response and reports any other type under the incompatible-agent message.
     */
    public static void readHeaderWithStandardResponse(DataInputStream dis) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        readHeader(dis, Protocol.PACKET_OK_RESP, Protocol.INCOMPATIBLE_AGENT_MESSAGE);
    }

    /**
     * Error responses are already thrown inside the two-argument readHeader, so this comparison
     * only sees non-error types. For example, expecting 1 but reading 100000 throws "Wrong packet
     * type: 100000, expected 1" with errorContext.
     */
    public static void readHeader(DataInputStream dis, int expectedPacketType, String errorContext) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (errorContext == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }

        int packetType = readHeader(dis, errorContext);
        if (packetType != expectedPacketType) {
            throw new PresentableException(errorContext, "Wrong packet type: " + packetType + ", expected " + expectedPacketType);
        }
    }

    public static void writeInt(DataOutputStream dos, int value) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        dos.writeInt(value);
    }

    /**
     * Uses the same 4-byte encoding as writeInt but rejects negatives before writing anything, so
     * the stream never carries a count that readCount would refuse.
     */
    public static void writeCount(DataOutputStream dos, int value) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (value < 0) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "negative count: " + value);
        }
        dos.writeInt(value);
    }

    public static int readInt(DataInputStream dis) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        return dis.readInt();
    }

    /**
     * Zero is accepted; only values below zero are rejected.
     */
    public static int readCount(DataInputStream dis) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        int count = Packet.readInt(dis);
        if (count < 0) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "negative count: " + count);
        }
        return count;
    }

    /**
     * Encoded as one byte, 1 or 0; readBoolean treats any non-zero byte as true.
     */
    public static void writeBoolean(DataOutputStream dos, boolean value) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        dos.writeByte(value ? 1 : 0);
    }

    public static boolean readBoolean(DataInputStream dis) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        return dis.readByte() != 0;
    }

    /**
     * Writes the first n bytes with no length prefix, so the reader must already know n;
     * DataOutputStream.write throws IndexOutOfBoundsException if n is negative or larger than
     * buffer.length.
     */
    public static void writeBytes(DataOutputStream dos, byte[] buffer, int n) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        dos.write(buffer, 0, n);
    }

    /**
     * A single read call: it returns how many bytes arrived, which can be fewer than
     * buffer.length, or -1 at end of stream, so callers must go by the returned count.
     */
    public static int readBytes(DataInputStream dis, byte[] buffer) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        return dis.read(buffer);
    }

    /**
     * Same as above, limited to the first n slots of buffer.
     */
    public static int readBytes(DataInputStream dis, byte[] buffer, int n) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        return dis.read(buffer, 0, n);
    }

    public static void writeLong(DataOutputStream dos, long value) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        dos.writeLong(value);
    }

    public static long readLong(DataInputStream dis) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        return dis.readLong();
    }

    /**
     * Null is sent as the length -1 with no bytes after it; readStringNullable maps that back to
     * null.
     */
    public static void writeStringNullable(DataOutputStream dos, String value) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (value == null) {
            dos.writeInt(-1);
        } else {
            writeStringNotNull(dos, value);
        }
    }

    /**
     * The length written is the number of bytes from TextUtil.toUtf8Bytes, not the number of
     * chars.
     */
    public static void writeStringNotNull(DataOutputStream dos, String value) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (value == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        byte[] utf8Bytes = TextUtil.toUtf8Bytes(value);
        dos.writeInt(utf8Bytes.length);
        for (byte b : utf8Bytes) {
            dos.writeByte(b);
        }
    }

    public static String readStringNullable(DataInputStream dis) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        // -1 is the null marker from writeStringNullable; every other negative length counts as
        // incorrect data.
        int length = dis.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Negative string length: " + length);
        }

        // A large declared length such as 2000000000 can exceed the heap, so the OutOfMemoryError
        // is reported as incorrect data instead of escaping.
        byte[] utf8Bytes = null;
        try {
            utf8Bytes = new byte[length];
        } catch (OutOfMemoryError oome) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Cannot allocate " + length + " bytes");
        }
        // readByte throws EOFException if the stream ends early, so a short message never yields a
        // truncated string.
        for (int i = 0; i < utf8Bytes.length; i++) {
            utf8Bytes[i] = dis.readByte();
        }
        return TextUtil.fromUtf8Bytes(utf8Bytes);
    }

    /**
     * A -1 length is reported as incorrect data here; readHeader uses this method for
     * error-response messages.
     */
    public static String readStringNotNull(DataInputStream dis) throws IOException
    {
        if (dis == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        String string = readStringNullable(dis);
        if (string == null) {
            throw new PresentableException(Protocol.INCORRECT_DATA_MESSAGE, "Unexpected null string");
        }
        return string;
    }

    /**
     * Pushes bytes buffered in the DataOutputStream to the underlying stream.
     */
    public static void flush(DataOutputStream dos) throws IOException
    {
        if (dos == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        dos.flush();
    }
}

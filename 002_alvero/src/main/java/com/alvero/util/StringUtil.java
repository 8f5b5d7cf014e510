/*
 * Decodes UTF-8 bytes into Strings in two passes and builds the result through a String
 * constructor reached by reflection. decodeUtf8 tries the strict decoder first; when it throws,
 * decodeUtf8 falls back to charset decoding and logs the raw bytes. The strict decoder counts
 * chars to size the array, then fills it, handling only one- to three-byte sequences. The static
 * block picks the (char[], boolean) constructor if present and otherwise the (int, int, char[])
 * one, and fromChars uses whichever was found through shared argument arrays under locks.
 */
package com.alvero.util;

import com.alvero.PlatformInfo;

import java.io.UTFDataFormatException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * String utility methods, such as decoding of UTF-8 sequences.
 */
public final class StringUtil {

  // builds a String around the given array through String's non-public constructors
  public static String fromChars(final char[] chars) {
    // An empty array returns a literal without going through reflection.
    if (chars.length == 0) return "";
    if (charsConstructor != null) {
      // charsArgs is shared by all callers, so the lock stops another thread from swapping in its
      // array before this call completes.
      synchronized (charsArgs) {
        try {
          charsArgs[0] = chars;
          return ((String) charsConstructor.newInstance(charsArgs));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    synchronized (legacyArgs) {
      try {
        // Both Integer holders are rewritten in place under the lock before each call, so the
        // shared legacyArgs carries this array's length and a zero offset.
        valueField.setInt(countHolder, chars.length);
        valueField.setInt(offsetHolder, 0);
        legacyArgs[2] = chars;
        return ((String) legacyConstructor.newInstance(legacyArgs));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * @param buffer buffer with byte array
   * @param len string length
   * @return decoded String from UTF-8 sequence. On failure falls back to String's own decoding and logs a warning
   */
  public static String decodeUtf8(final byte[] buffer, final int len) {
    String result;
    try {
      result = decodeUtf8Strict(buffer, len);
    } catch (UTFDataFormatException e) {
      // The fallback decodes the same len bytes with PlatformInfo.utf8Charset. The log lists every
      // byte as a signed decimal, so 0xC3 prints as -61.
      result = new String(buffer, 0, len, PlatformInfo.utf8Charset);
      StringBuilder msg = new StringBuilder();
      msg.append("warning: UTF-8 parsing failed:\n");
      for (int i = 0; i < len; i++) msg.append(buffer[i]).append(',');
      msg.append("\nString's result: ").append(result);
      Log.writeLog(msg.toString());
    }
    return result;
  }

  // throws on any malformed or unsupported sequence
  private static String decodeUtf8Strict(final byte[] bytearr, final int len) throws UTFDataFormatException {
    char chararr[] = null;
    int count = 0;
    int strlen = 0;
    int c;
    int char2;
    int char3;

    // The first pass only inspects lead bytes and counts chars, skipping continuation bytes
    // unchecked; C3 A9 counts as one char spanning two bytes.
    while (count < len) {
      c = bytearr[count] & 0xff;
      // The lead byte's high nibble picks the length: 0-7 means one byte, 12-13 two, and 14 three.
      // Nibbles 8-11 mark stray continuation bytes and 15 a four-byte lead, and both are rejected.
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          /* 0xxxxxxx*/
          count++;
          strlen++;
          break;
        case 12:
        case 13:
          /* 110x xxxx, 10xx xxxx*/
          count += 2;
          strlen++;
          break;
        case 14:
          /* 1110 xxxx, 10xx xxxx, 10xx xxxx */
          count += 3;
          strlen++;
          break;
        default:
          /* 10xx xxxx, 1111 xxxx */
          throw new UTFDataFormatException();
      }
    }

    // Input of length 0 returns "" before any array is allocated.
    if (strlen == 0) return "";
    chararr = new char[strlen];
    count = 0;
    int chararrCount = 0;
    while (count < len) {
      c = bytearr[count] & 0xff;
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          /* 0xxxxxxx*/
          count++;
          chararr[chararrCount++] = (char) c;
          break;
        case 12:
        case 13:
          /* 110x xxxx, 10xx xxxx*/
          count += 2;
          // A sequence cut off by len is rejected here, since the first pass moved count past len
          // without checking.
          if (count > len) {
            throw new UTFDataFormatException();
          }
          char2 = bytearr[count - 1];
          // A continuation byte must match 10xxxxxx; char2 holds a sign-extended byte, but the
          // mask ignores the extra bits.
          if ((char2 & 0xC0) != 0x80) {
            throw new UTFDataFormatException();
          }
          // Worked example: C3 A9 gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xC0 | 0x29 = 0xE9.
          chararr[chararrCount++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
          break;
        case 14:
          /* 1110 xxxx, 10xx xxxx, 10xx xxxx */
          count += 3;
          if (count > len) {
            throw new UTFDataFormatException();
          }
          char2 = bytearr[count - 2];
          char3 = bytearr[count - 1];
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
            throw new UTFDataFormatException();
          }
          // The three-byte form takes 4 bits from the lead byte and 6 from each continuation byte,
          // filling all 16 bits of a char.
          chararr[chararrCount++] = (char) (((c & 0x0F) << 12) |
              ((char2 & 0x3F) << 6) |
              ((char3 & 0x3F) << 0));
          break;
        default:
          /* 10xx xxxx, 1111 xxxx */
          throw new UTFDataFormatException();
      }
    }
    // Both passes must agree on the char count.
    if (chararrCount != chararr.length) Asserts.fail();
    return fromChars(chararr);
  }

  /**
   * Created with new Integer, so they are private instances rather than cached ones, and
   * overwriting their value affects no other code.
   */
  private static final Integer countHolder;
  private static final Integer offsetHolder;
  private static final Field valueField;
  private static Constructor legacyConstructor;
  private static final Object legacyArgs[];
  private static Constructor charsConstructor;
  private static final Object charsArgs[];

  static {
    try {
      countHolder = new Integer(0);
      offsetHolder = new Integer(0);
      valueField = Integer.class.getDeclaredField("value");
      valueField.setAccessible(true);
      try {
        // Only one constructor lookup succeeds; the other field stays null, which is what
        // fromChars tests.
        charsConstructor = String.class.getDeclaredConstructor(new Class[]{char[].class, boolean.class});
        charsConstructor.setAccessible(true);
      } catch (NoSuchMethodException e) {
        legacyConstructor = String.class.getDeclaredConstructor(new Class[]{int.class, int.class, char[].class});
        legacyConstructor.setAccessible(true);
      }
      legacyArgs = new Object[3];
      // Offset comes from offsetHolder (0) and count from countHolder (array length), as set in
      // fromChars.
      legacyArgs[0] = offsetHolder;
      legacyArgs[1] = countHolder;
      charsArgs = new Object[2];
      // The boolean argument is fixed to true; only slot 0 changes per call.
      charsArgs[1] = true;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

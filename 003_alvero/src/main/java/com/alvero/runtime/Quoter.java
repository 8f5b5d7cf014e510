/*
 * Turns arbitrary strings into tokens made only of letters and digits, and back. quote leaves
 * strings of letters, digits, '.', '/', '-' and '_' untouched. Any other string becomes the fixed
 * "YJPQUOTED" prefix plus two lowercase hex digits per UTF-8 byte. unquote reverses that and
 * returns its input unchanged when the hex part is malformed.
 */
package com.alvero.runtime;

import com.alvero.util.Strings;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class Quoter {
  /**
   * Should ONLY be called on strings returned by {@link #quote}
   *
   * @param s string to unquote
   * @return unquoted string, or the argument itself if it is not a valid quoted string
   */
  public static String unquote(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String result = s;
    if (s.startsWith("YJPQUOTED")) {
      final String encoded = s.substring("YJPQUOTED".length());

      // An odd-length hex part, or a non-hex character found inside the loop, skips decoding
      // through the labeled break, so result keeps the original string. For example, prefix+"612"
      // stays as it is, while prefix+"612062" becomes "a b".
      if (encoded.length() % 2 == 0) {
        bytesCycle:
        {
          byte[] bytes = new byte[encoded.length() / 2];
          for (int i = 0; i < encoded.length() / 2; i++) {
            final int v1 = decodeHexChar(encoded.charAt(i * 2));
            final int v2 = decodeHexChar(encoded.charAt(i * 2 + 1));
            if (v1 == -1 || v2 == -1) {
              break bytesCycle;
            }
            // High nibble times 16 plus low nibble: "c3" gives 12*16+3 = 195, stored as the signed
            // byte -61.
            bytes[i] = (byte) (v1 * 16 + v2);
          }
          try {
            result = new String(bytes, "utf-8");
          } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset that every Java runtime supports, so this is not
            // expected to happen.
            throw new RuntimeException(e);
          }
        }
      }
    }
    return result;
  }

  private static int decodeHexChar(char c) {
    if (c >= '0' && c <= '9') {
      return c - '0';
    } else if (c >= 'a' && c <= 'f') {
      return c - 'a' + 10;
    } else if (c >= 'A' && c <= 'F') {
      return c - 'A' + 10;
    } else {
      return -1;
    }
  }

  public static String quote(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (!Quoter.containsCharactersToQuote(s)) {
      return s;
    }
    StringBuilder sb = new StringBuilder();
    final byte[] bytes = Strings.getUTF8Bytes(s);
    sb.append("YJPQUOTED");
    for (byte b : bytes) {
      // Masking with 0xFF turns a signed byte such as -61 into 195, giving "c3" rather than a
      // negative hex string. Single-digit results such as "5" get a leading zero, so each byte
      // takes exactly two chars, which unquote relies on.
      final String hex = Integer.toString(b & 0xFF, 16);
      if (hex.length() == 1) {
        sb.append('0');
      }
      sb.append(hex);
    }
    return sb.toString();
  }

  public static String quote(File file) {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return quote(file.getAbsolutePath());
  }

  /**
   * @param arg string to check
   * @return true if arg needs to be quoted
   */
  public static boolean containsCharactersToQuote(String arg) {
    if (arg == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    for (int i = 0; i < arg.length(); i++) {
      final char c = arg.charAt(i);
      if (c != '.' && c != '/' && c != '-' && c != '_' && !(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9')) {
        return true;
      }
    }
    return false;
  }
}

/*
 * Static string helpers: substring replacement, word lower-casing, case-insensitive prefix tests,
 * stripping delimited comments, fixed-width hex and unsigned decimal text, UTF-8 conversion, null
 * and empty handling, joining, token cutting, padding, XML/HTML escaping and lenient number
 * parsing. The methods mostly stand alone, with a few chains: the join overloads feed the
 * four-argument join, the toHex overloads feed toHex(long, int), quoteForXML and quoteForHTML
 * share quoteForXMLImpl, and replaceLineBreaksWithDashes calls replace. The only mutable state is
 * a per-thread byte buffer used by toUnsignedDecimal.
 */
package com.alvero.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Strings {

  /**
   * UTF-8 character.
   */
  public static final char LEFT_ARROW = 0x2190;
  /**
   * UTF-8 character.
   */
  public static final char RIGHT_ARROW = 0x2192;
  /**
   * UTF-8 character.
   */
  public static final char APPROX = 0x2248;
  /**
   * UTF-8 character.
   */
  public static final String APPROX_PREFIX = APPROX + " ";
  /**
   * UTF-8 character.
   */
  public static final char GE = 0x2265;
  /**
   * UTF-8 character.
   */
  public static final String GE_PREFIX = GE + " ";
  /**
   * UTF-8 character.
   */
  public static final char LE = 0x2264;
  /**
   * UTF-8 character.
   */
  public static final char DASH = 0x2014;
  /**
   * UTF-8 character.
   */
  public static final char DASH_SHORT = 0x2013;
  public static final char BULLET = 0x2022;
  /**
   * Em dash padded with single spaces; replaceLineBreaksWithDashes puts it in place of each '\n'.
   */
  public static final String DASH_IN_SPACES = " " + DASH + " ";

  /**
   * Replaces all occurences of oldSubstring to newSubstring in str
   */
  public static @NotNull String replace(@NotNull String str, @NotNull String oldSubstring, @NotNull String newSubstring) {
    // A source shorter than the pattern cannot contain it, so it is returned as the same instance.
    if (str.length() < oldSubstring.length()) {
      return str;
    }

    // The builder is created only on the first match, so an input with no match comes back
    // unchanged at the i == 0 exit.
    StringBuilder result = null;
    for (int i = 0; i < str.length(); ) {
      int pos = str.indexOf(oldSubstring, i);

      if (pos >= 0) {
        if (result == null) {
          result = new StringBuilder();
        }

        result.append(str.substring(i, pos));
        result.append(newSubstring);

        // Searching resumes after the match, so replaced text is never rescanned: replace("aaa",
        // "aa", "b") gives "b" plus the tail "a", that is "ba".
        i = pos + oldSubstring.length();
      } else {
        if (i == 0) {
          return str;
        }

        result.append(str.substring(i));
        break;
      }
    }

    // The builder is still null only if the loop body never ran, which here means an empty source,
    // giving an empty string.
    return result != null ? result.toString() : "";
  }

  /**
   * Lower-cases every word except the first one if it starts with an uppercase letter
   * followed by a non-uppercase letter. Words with more leading uppercase letters and the
   * words "Microsoft", "Visual" and "Studio" are left unchanged.
   */
  public static @NotNull String decapitalize(@NotNull String str) {
    StringBuilder result = new StringBuilder(str.length());

    // The tokenizer drops leading, trailing and repeated spaces, so the output has single spaces
    // between words.
    StringTokenizer st = new StringTokenizer(str, " ");
    while (st.hasMoreTokens()) {
      String word = st.nextToken();

      // The first word is always kept as written.
      if (result.length() == 0) {
        result.append(word);
        continue;
      }

      result.append(' ');

      if ("Microsoft".equals(word) || "Visual".equals(word) || "Studio".equals(word)) {
        result.append(word);
        continue;
      }

      // Single letters, words not starting in uppercase and words like "URL" whose second letter
      // is uppercase are kept; "Open File Dialog" becomes "Open file dialog", while "Use URL Here"
      // becomes "Use URL here".
      if (word.length() < 2 || !Character.isUpperCase(word.charAt(0)) || Character.isUpperCase(word.charAt(1))) {
        result.append(word);
        continue;
      }

      // The whole word is lowered, not only its first letter, so "JavaScript" becomes
      // "javascript".
      result.append(word.toLowerCase());
    }

    return result.toString();
  }

  public static boolean startsWithIgnoreCase(@NotNull String str, @NotNull String substr) {
    int len = substr.length();
    if (str.length() < len) {
      return false;
    }

    // Runs substr.length() times with i and j moving together, comparing lower-cased characters;
    // an empty prefix returns true.
    for (int i = 0, j = 0; --len >= 0; ) {
      if (Character.toLowerCase(str.charAt(i++)) != Character.toLowerCase(substr.charAt(j++))) {
        return false;
      }
    }
    return true;
  }


  /**
   * Strips all comments/doc in the specified string.
   */
  public static @NotNull String removeComments(@NotNull String s, @NotNull String startToken, @NotNull String endToken) {
    if (startToken.isEmpty()) {
      Asserts.fail();
    }

    if (endToken.isEmpty()) {
      Asserts.fail();
    }

    if (startToken.endsWith(endToken)) {
      Asserts.fail();
    }

    StringBuilder sb = new StringBuilder();
    boolean inComment = false;
    int len = s.length();
    for (int i = 0; i < len; ) {
      if (!inComment) {
        if (s.startsWith(startToken, i)) {
          inComment = true;
          i += startToken.length();
        } else {
          sb.append(s.charAt(i));
          i++;
        }
      } else {
        if (s.startsWith(endToken, i)) {
          inComment = false;
          i += endToken.length();
        } else {
          i++;
        }
      }
    }
    return sb.toString();
  }

  /**
   * The byte is widened with its sign, but only the low two digits are kept, so (byte) -1 gives
   * "FF".
   */
  public static @NotNull String toHex(byte v) {
    return toHex(v, 2);
  }

  public static @NotNull String toHex(char v) {
    return toHex(v, 4);
  }

  public static @NotNull String toHex(short v) {
    return toHex(v, 4);
  }

  public static @NotNull String toHex(int v) {
    return toHex(v, 8);
  }

  public static @NotNull String toHex(long v) {
    return toHex(v, 16);
  }

  /**
   * Works from the full 16-digit form, so 0xA0 gives "A0" and any negative value keeps all 16
   * digits; zero is special-cased because stripping would leave nothing.
   */
  public static @NotNull String toHexCutLeadingZeros(long v) {
    if (v == 0) {
      return "0";
    }

    String result = toHex(v);
    int i = 0;
    while (i < result.length() && result.charAt(i) == '0') {
      i++;
    }

    return result.substring(i);
  }

  /**
   * Digits are filled from the right, one low nibble per step, so bits above digitCount are
   * dropped: toHex(0x1234, 2) gives "34", and toHex(-1, 8) gives "FFFFFFFF".
   */
  public static @NotNull String toHex(long v, int digitCount) {
    char[] buf = new char[digitCount];
    for (int i = digitCount - 1; i >= 0; i--) {
      final char ch = DIGITS_HIGH[((int) v) & 0xf];
      buf[i] = ch;
      v = v >> 4;
    }
    return new String(buf);
  }

  public static @NotNull String toHexLowCase(long v, int digitCount) {
    char[] buf = new char[digitCount];
    for (int i = digitCount - 1; i >= 0; i--) {
      final char ch = DIGITS_LOW[((int) v) & 0xf];
      buf[i] = ch;
      v = v >> 4;
    }
    return new String(buf);
  }

  private static final char[] DIGITS_HIGH = "0123456789ABCDEF".toCharArray();

  private static final char[] DIGITS_LOW = "0123456789abcdef".toCharArray();

  /**
   * Nine bytes: the eight bytes of a long plus a leading byte that get() zero-fills on every
   * access, so BigInteger always reads the content as a non-negative number.
   */
  private static final ThreadLocal<byte[]> ourUnsignedDecimalBuffer = new ThreadLocal<byte[]>() {
    protected @NotNull byte[] newBuffer() { return new byte[9]; }

    public byte[] get() {
      byte[] result = super.get();
      Arrays.fill(result, (byte) 0);
      return result;
    }

    protected @NotNull byte[] initialValue() {return newBuffer();}
  };

  public static String toUnsignedDecimal(long l) {
    // Non-negative values print the same signed or unsigned.
    if (l >= 0) return Long.toString(l);
    byte[] val = ourUnsignedDecimalBuffer.get();
    long x = l;
    // Stores the long's bytes big-endian in indices 8 down to 1, leaving index 0 as the zero sign
    // byte; -1 becomes 00 followed by eight FF bytes, which prints as 18446744073709551615.
    for (int i = 0; i < 8; i++) {
      val[val.length - i - 1] = (byte) x;
      x = x >> 8;
    }
    return new BigInteger(val).toString();
  }

  public static @NotNull byte[] getUTF8Bytes(@NotNull String str) {
    // Every Java platform must support UTF-8, so the checked exception is only rethrown unchecked.
    try {
      return str.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static @NotNull String createUTF8String(@NotNull byte[] v) {
    try {
      return new String(v, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static @NotNull String notNull(@Nullable String str) {
    return notNull(str, "");
  }

  public static @NotNull String notNull(@Nullable String str, @NotNull String defaultValue) {
    return str != null ? str : defaultValue;
  }

  public static @Nullable String emptyToNull(@Nullable String str) {
    // Only the exact empty string maps to null; blank strings pass through, unlike normalize.
    return str != null && str.isEmpty() ? null : str;
  }

  /**
   * Trims the string; a null or blank one gives null.
   */
  public static @Nullable String normalize(@Nullable String str) {
    return str == null ? null : emptyToNull(str.trim());
  }

  public static boolean isNullOrEmpty(@Nullable String str) {
    return str == null || str.isEmpty();
  }

  /**
   * A non-empty default is required; a null or empty input returns the default.
   */
  public static @NotNull String notEmpty(@Nullable String str, @NotNull String defaultValue) {
    if (defaultValue.isEmpty()) {
      Asserts.fail();
    }
    str = notNull(str);
    return str.isEmpty() ? defaultValue : str;
  }

  public static @NotNull String limit(@NotNull String str, int length) {
    if (length <= 0) {
      Asserts.fail();
    }

    // The ellipsis is added after the cut, so the result can be up to length + 3 characters:
    // limit("abcdef", 4) gives "abcd...".
    return str.length() <= length ? str : str.substring(0, length) + "...";
  }

  public static @NotNull String normalizeSpaces(@NotNull String str) {
    int length = str.length();
    StringBuilder sb = new StringBuilder(length);
    boolean wasSpace = false;
    for (int i = 0; i < length; i++) {
      char ch = str.charAt(i);
      // Only spaces and '\n' collapse; tabs and '\r' are kept and the ends are not trimmed, so "a
      // \n\n b" gives "a b".
      if (ch == '\n' || ch == ' ') {
        if (!wasSpace) {
          sb.append(' ');
          wasSpace = true;
        }
        continue;
      }

      sb.append(ch);
      wasSpace = false;
    }
    return sb.toString();
  }

  /**
   * Replaces line breaks with a dash surrounded by spaces.
   */
  public static @NotNull String replaceLineBreaksWithDashes(@NotNull String str) {
    return replace(str, "\n", DASH_IN_SPACES);
  }

  /**
   * The prefix goes before every element and the separator between elements, plus after the last
   * one when addAfterLastString is set: join("-", {"a", "b"}, ",", false) gives "-a,-b"; an empty
   * array gives "".
   */
  public static @NotNull String join(@NotNull String prefix, @NotNull String[] strings, @NotNull String separator, boolean addAfterLastString) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < strings.length; i++) {
      String str = strings[i];
      result.append(prefix);
      result.append(str);
      if (addAfterLastString || i < strings.length - 1) {
        result.append(separator);
      }
    }
    return result.toString();
  }

  public static @NotNull String join(final @NotNull String[] strings) {
    // Uses a trailing separator, so the result ends with '\n' whenever the array is non-empty.
    return join("", strings, "\n", true);
  }

  public static @NotNull String join(final @NotNull String prefix, final @NotNull String[] strings) {
    return join(prefix, strings, "\n", true);
  }

  public static @NotNull String join(@NotNull String prefix, @NotNull List<String> strings) {
    return join(prefix, strings.toArray(new String[strings.size()]));
  }

  public static @NotNull String join(final @NotNull String[] strings, final @NotNull String separator) {
    return join("", strings, separator, true);
  }

  /**
   * Returns the text before the first character found in separatorChars: ("a.b:c", ".:") gives
   * "a", a separator at index 0 gives "", and no separator gives the whole string.
   */
  public static @NotNull String getFirstToken(@NotNull String str, @NotNull String separatorChars) {
    if (!str.isEmpty() && !separatorChars.isEmpty()) {
      int separatorCount = separatorChars.length();
      int count = str.length();
      for (int i = 0; i < count; i++) {
        char ch = str.charAt(i);
        for (int j = 0; j < separatorCount; j++) {
          if (ch == separatorChars.charAt(j)) {
            return str.substring(0, i);
          }
        }
      }
    }
    return str;
  }

  public static @NotNull String getFirstToken(@NotNull String str, char separatorChar) {
    if (str.isEmpty()) {
      return str;
    }
    int idx = str.indexOf(separatorChar);
    return idx < 0 ? str : str.substring(0, idx);
  }

  /**
   * Mirror of getFirstToken scanning from the end: ("a.b:c", ".:") gives "c", and a trailing
   * separator gives "".
   */
  public static @NotNull String getLastToken(@NotNull String str, @NotNull String separatorChars) {
    if (!str.isEmpty() && !separatorChars.isEmpty()) {
      int separatorCount = separatorChars.length();
      for (int i = str.length() - 1; i >= 0; i--) {
        char ch = str.charAt(i);
        for (int j = 0; j < separatorCount; j++) {
          if (ch == separatorChars.charAt(j)) {
            return str.substring(i + 1);
          }
        }
      }
    }
    return str;
  }

  public static @NotNull String getLastToken(@NotNull String str, char separatorChar) {
    if (str.isEmpty()) {
      return str;
    }
    int idx = str.lastIndexOf(separatorChar);
    return idx < 0 ? str : str.substring(idx + 1);
  }

  public static @NotNull String cutPrefix(@NotNull String str, @NotNull String prefix) {
    // Removes one occurrence only.
    return str.startsWith(prefix) ? str.substring(prefix.length()) : str;
  }

  public static @NotNull String cutPostfix(@NotNull String str, @NotNull String postfix) {
    return str.endsWith(postfix) ? str.substring(0, str.length() - postfix.length()) : str;
  }

  public static @NotNull String fill(char ch, int length) {
    // Zero or negative lengths give "", so padPostfix leaves a string already at or over the
    // length unchanged instead of cutting it.
    if (length <= 0) {
      return "";
    }

    char[] chars = new char[length];
    Arrays.fill(chars, ch);
    return new String(chars);
  }

  public static @NotNull String padPostfix(@NotNull String str, int length, char pad) {
    return str + fill(pad, length - str.length());
  }

  public static @NotNull String padPostfix(@NotNull String str, int length) {
    return padPostfix(str, length, ' ');
  }

  public static @NotNull String trimEnd(@NotNull String str) {
    int i = str.length();

    // Any character up to ' ' counts as whitespace, control characters included.
    while (i > 0 && str.charAt(i - 1) <= ' ') {
      i--;
    }

    return str.substring(0, i);
  }

  public static @NotNull String countToString(long count, @NotNull String noun) {
    // Only exactly 1 takes the singular, so 0 gives "0 files" and -1 gives "-1 files".
    return String.valueOf(count) + " " + (count == 1 ? noun : noun + "s");
  }

  public static @NotNull String countToString(long count, @NotNull String noun, @NotNull String nouns) {
    return String.valueOf(count) + " " + (count == 1 ? noun : nouns);
  }

  public static @NotNull String quote(@NotNull String str) {
    return '"' + str + '"';
  }

  public static @NotNull String quoteForXML(@NotNull String str) {
    return quoteForXMLImpl(str, false);
  }

  public static @NotNull String quoteForHTML(@NotNull String str) {
    return quoteForXMLImpl(str, true);
  }

  /**
   * The builder is made only at the first character that needs replacing, so input with nothing to
   * escape is returned as the same instance.
   */
  private static @NotNull String quoteForXMLImpl(@NotNull String str, boolean newLineToBr) {
    StringBuilder sb = null;
    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);
      String substitution;
      switch (ch) {
        case '&':
          substitution = "&amp;";
          break;
        case '<':
          substitution = "&lt;";
          break;
        case '>':
          substitution = "&gt;";
          break;
        case '\'':
          substitution = "&apos;";
          break;
        case '"':
          substitution = "&quot;";
          break;
        default:
          // In HTML mode '\n' becomes a line-break tag; in XML mode it is kept as is.
          if (newLineToBr && ch == '\n') {
            substitution = "<br/>";
          } else if (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r') {
            substitution = " ";
          } else {
            if (sb != null) {
              sb.append(ch);
            }
            continue;
          }
      }

      if (sb == null) {
        sb = new StringBuilder();
        // Copies the untouched run before the first replacement, so "a<b" becomes "a&lt;b".
        sb.append(str, 0, i);
      }

      sb.append(substitution);
    }

    return sb != null ? sb.toString() : str;
  }

  public static boolean isValidJavaIdentifier(@NotNull String str) {
    // These checks make sure split yields no empty part, so charAt(0) below always has a
    // character: "java.util" passes, while "a..b" and "1a" fail.
    if (str.isEmpty() || str.startsWith(".") || str.endsWith(".") || str.contains("..")) return false;
    String[] parts = str.split("\\.");
    for (String part : parts) {
      if (!Character.isJavaIdentifierStart(part.charAt(0))) return false;
      for (int i = 1; i < part.length(); i++) {
        if (!Character.isJavaIdentifierPart(part.charAt(i))) return false;
      }
    }
    return true;
  }

  /**
   * @return Integer value or null if input string is not a number
   */
  public static @Nullable Integer parseInt(@NotNull String str) {
    try {
      // Overflow also counts as not a number, so "2147483648" gives null.
      return Integer.parseInt(str);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * @return Long value or null if input string is not a number
   */
  public static Long parseLong(@NotNull String str) {
    try {
      return Long.parseLong(str);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public static void appendSeparated(@NotNull StringBuilder result, @NotNull String what, char delimiter) {
    // The delimiter is added only when the builder already holds text, so the first item gets no
    // leading delimiter. Appending "" to an empty builder leaves it empty, so "" then "x" gives
    // "x", not ",x".
    if (result.length() > 0) {
      result.append(delimiter);
    }
    result.append(what);
  }

  public static void appendSeparated(@NotNull StringBuilder result, @NotNull String what, @NotNull String delimiter) {
    if (result.length() > 0) {
      result.append(delimiter);
    }
    result.append(what);
  }

  public static void appendCommaSeparated(@NotNull StringBuilder result, @NotNull String what) {
    appendSeparated(result, what, ',');
  }

}

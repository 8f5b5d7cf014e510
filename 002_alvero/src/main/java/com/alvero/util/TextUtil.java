/*
 * Static string helpers for replacing, case-insensitive matching, joining, padding, hex and
 * unsigned formatting, XML escaping and null/empty defaulting. Most public methods reject null
 * arguments with IllegalArgumentException before doing any work. Several build on one another:
 * every join and prefixLines variant goes through joinAffixed, normalizeBlankLines uses
 * appendSeparated, normalizeNewlines uses replaceAll, and the toHex overloads use
 * toPaddedHexUpper. The only shared state is a per-thread scratch byte buffer used by
 * toUnsignedString, which is zeroed on each fetch. No call order is required.
 */
package com.alvero.util;

import com.alvero.PlatformInfo;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public final class TextUtil {
  public static final char leftArrow = '\u2190';
  public static final char rightArrow = '\u2192';
  public static final char approx = '\u2248';
  public static final String approxSpaced = approx + " ";
  public static final char greaterEqual = '\u2265';
  public static final String greaterEqualSpaced = greaterEqual + " ";
  public static final char lessEqual = '\u2264';
  public static final char emDash = '\u2014';
  public static final String emDashSpaced = " " + emDash + " ";
  public static final char enDash = '\u2013';
  public static final String enDashSpaced = " " + enDash + " ";
  public static final char bullet = '\u2022';
  public static final String microseconds = "\u00B5s";
  /**
   * Indexed by a 4-bit nibble value, 0 to 15, to get its hex digit.
   */
  private static final char[] hexDigitsUpper = "0123456789ABCDEF".toCharArray();
  private static final char[] hexDigitsLower = "0123456789abcdef".toCharArray();

  /**
   * Gives each thread its own buffer, so concurrent toUnsignedString calls never write into the
   * same array.
   */
  private static final ThreadLocal scratchBytes = new ThreadLocal() {
    // Nine bytes are one leading sign byte plus eight bytes for a long.
    protected byte[] newBuffer() { return new byte[9]; }

    // Zeroes the buffer on every fetch, so the leading byte stays zero and no bytes are left over
    // from an earlier call on the same thread.
    @Override
    public byte[] get() {
      byte[] array = (byte[]) super.get();
      // clean contents
      Arrays.fill(array, (byte) 0);
      return array;
    }

    // Runs on a thread's first get, creating that thread's buffer.
    @Override
    protected Object initialValue() { return newBuffer(); }
  };

  /**
   * Returns the input instance unchanged when nothing matches; a builder is created only at the
   * first match. Example: replaceAll("a-b-c", "-", "+") finds index 1 and appends "a+", then index
   * 3 and appends "b+", then finds no match from position 4 and appends the tail "c", giving
   * "a+b+c".
   */
  public static String replaceAll(String str, String oldStr, String newStr) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (oldStr == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (newStr == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    // A pattern longer than the text cannot occur in it, so the scan is skipped.
    if (str.length() < oldStr.length()) {
      return str;
    }
    StringBuilder stringBuilder = null;
    for (int position = 0; position < str.length(); ) {
      int index = str.indexOf(oldStr, position);
      if (index < 0) {
        // Position 0 with no match means the pattern never occurred, so the builder was never
        // created and the original string is returned.
        if (position == 0) {
          return str;
        }
        stringBuilder.append(str.substring(position));
        break;
      }
      if (stringBuilder == null) {
        stringBuilder = new StringBuilder();
      }
      stringBuilder.append(str.substring(position, index));
      stringBuilder.append(newStr);
      // Scanning resumes after the replaced text, so occurrences are not matched inside what was
      // just replaced, and they are not matched across each other either: "aaa" with "aa" becomes
      // one replacement plus a trailing "a".
      position = index + oldStr.length();
    }
    // The builder is still null here only when str is empty; otherwise it holds the full result.
    return stringBuilder != null ? stringBuilder.toString() : "";
  }

  /**
   * "My beloved IDE" becomes "my beloved IDE", "BLAH BLAH BLAH" is kept intact.
   */
  public static String decapitalizeWords(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    StringBuilder r = new StringBuilder(s.length());
    StringTokenizer st = new StringTokenizer(s, " ");
    while (st.hasMoreTokens()) {
      String w = st.nextToken();
      if (r.length() == 0) {
        r.append(w);
        continue;
      }
      r.append(' ');
      // Three fixed words listed here are always kept in their given case.
      if (w.equals("Microsoft") || w.equals("Visual") || w.equals("Studio")) {
        r.append(w);
        continue;
      }
      if (w.length() >= 2 && Character.isUpperCase(w.charAt(0)) && !Character.isUpperCase(w.charAt(1))) {
        r.append(w.toLowerCase());
        continue;
      }
      r.append(w);
    }
    return r.toString();
  }

  /**
   * Compares substr with the same-length region of str that starts at offset, lowering the case of
   * each char on both sides. The length check comes first, so a suffix longer than str returns
   * false instead of computing a negative offset.
   */
  private static boolean regionMatchesIgnoreCase(String str, String substr, int offset) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (substr == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int len = substr.length();
    if (str.length() < len) return false;
    int i = offset;
    int j = 0;
    while (--len >= 0) {
      if (Character.toLowerCase(str.charAt(i++)) != Character.toLowerCase(substr.charAt(j++))) return false;
    }
    return true;
  }

  public static boolean startsWithIgnoreCase(String str, String prefix) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (prefix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return regionMatchesIgnoreCase(str, prefix, 0);
  }

  public static boolean endsWithIgnoreCase(String str, String suffix) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (suffix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // The offset is chosen so that the compared region ends at the last char of str; for
    // "File.TXT" and ".txt" it is 8 - 4 = 4.
    return regionMatchesIgnoreCase(str, suffix, str.length() - suffix.length());
  }

  /**
   * Removes every occurrence of {@code startTag} together with the text after it up to and including the next
   * occurrence of {@code stopTag}.
   * For example, <tt>removeDelimited("fo[bar]boo", "[", "]") = "foboo"</tt>.
   * No recursive structures support.
   */
  public static String removeDelimited(String str, String startTag, String stopTag) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (startTag == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (stopTag == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    // Empty tags and a start tag that ends with the stop tag are reported through Asserts.fail.
    if (startTag.isEmpty()) {
      Asserts.fail();
    }
    if (stopTag.isEmpty()) {
      Asserts.fail();
    }
    if (startTag.endsWith(stopTag)) {
      Asserts.fail();
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    final int n = str.length();
    // outside from tag
    int inTag = 0;
    while (i < n) {
      // inTag is 0 while copying chars and 1 while skipping them inside a tag pair.
      if (inTag == 0) {
        if (str.startsWith(startTag, i)) {
          inTag = 1;
          i += startTag.length();
        } else {
          sb.append(str.charAt(i++));
        }
      } else {
        // inside tag
        if (str.startsWith(stopTag, i)) {
          inTag = 0;
          i += stopTag.length();
        } else {
          i++;
        }
      }
    }
    return sb.toString();
  }

  /**
   * The byte is sign-extended to long, but only its low two nibbles are printed, so (byte) -1
   * gives "FF".
   */
  public static String toHex(byte value) {
    return toPaddedHexUpper(value, 2);
  }

  public static String toHex(char value) {
    return toPaddedHexUpper(value, 4);
  }

  public static String toHex(short value) {
    return toPaddedHexUpper(value, 4);
  }

  public static String toHex(int value) {
    return toPaddedHexUpper(value, 8);
  }

  public static String toHex(long value) {
    return toPaddedHexUpper(value, 16);
  }

  /**
   * Hex digits with leading zeros removed: 0x1A gives "000000000000001A" and then "1A". Zero is
   * special-cased because trimming "0000000000000000" would leave an empty string.
   */
  public static String toHexTrimmed(long value) {
    if (value == 0) {
      return "0";
    }
    final String s = toHex(value);
    int numLeadingZeros = 0;
    while (numLeadingZeros < s.length() && s.charAt(numLeadingZeros) == '0') {
      numLeadingZeros++;
    }
    return s.substring(numLeadingZeros);
  }

  /**
   * Fills chars from right to left with the lowest nibble, then shifts right by 4. A length
   * shorter than the value needs keeps only the low digits, so toPaddedHexUpper(0x1234, 2) gives
   * "34". Because the shift is arithmetic, negative values pad with F rather than 0.
   */
  public static String toPaddedHexUpper(long value, int length) {
    char[] resultChars = new char[length];
    long v = value;
    for (int i = length - 1; i >= 0; i--) {
      resultChars[i] = hexDigitsUpper[((int) v) & 0xF];
      v >>= 4;
    }
    return new String(resultChars);
  }

  public static String toPaddedHexLower(long value, int length) {
    char[] resultChars = new char[length];
    long v = value;
    for (int i = length - 1; i >= 0; i--) {
      resultChars[i] = hexDigitsLower[((int) v) & 0xF];
      v >>= 4;
    }
    return new String(resultChars);
  }

  /**
   * Prints a long as if it were an unsigned 64-bit number. Non-negative values need no conversion.
   */
  public static String toUnsignedString(long value) {
    if (value >= 0) {
      return Long.toString(value);
    }
    // the 9-byte buffer keeps a leading zero byte, so BigInteger reads the value as positive
    byte[] bytes = (byte[]) scratchBytes.get();
    long v = value;
    // Writes the eight bytes big-endian into indexes 8 down to 1, leaving index 0 as zero. For -1
    // the buffer is 00 followed by eight FF bytes, which BigInteger reads as 18446744073709551615.
    for (int i = 0; i < 8; i++, v >>= 8) {
      bytes[bytes.length - i - 1] = (byte) v;
    }
    return new BigInteger(bytes).toString();
  }

  public static byte[] toUtf8Bytes(String str) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Encodes and decodes with the charset constant from PlatformInfo, so the result does not
    // depend on the platform default encoding.
    return str.getBytes(PlatformInfo.utf8Charset);
  }

  public static String fromUtf8Bytes(byte[] bytes) {
    if (bytes == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return new String(bytes, PlatformInfo.utf8Charset);
  }

  public static String nullToEmpty(String s) {
    return defaultIfNull(s, "");
  }

  /**
   * A null s gives defaultValue; an empty s is returned as is.
   */
  public static String defaultIfNull(String s, String defaultValue) {
    if (defaultValue == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return s != null ? s : defaultValue;
  }

  public static String emptyToNull(String s) {
    // Only an empty string is turned into null; null and non-empty input pass through.
    if (s == null || !s.isEmpty()) return s;
    return null;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Treats both null and empty as missing. The default must not be empty, which Asserts.fail
   * reports.
   */
  public static String defaultIfEmpty(String value, String defaultValue) {
    if (defaultValue == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (defaultValue.isEmpty()) {
      Asserts.fail();
    }
    String v = nullToEmpty(value);
    return v.isEmpty() ? defaultValue : v;
  }

  /**
   * Shortens only when the text exceeds maxLen by more than 3 chars, so the result is never longer
   * than the original. Example with "abcdefgh": maxLen 4 gives 8 - 4 = 4 and returns "abcd...",
   * while maxLen 5 gives 3 and keeps the whole string.
   */
  public static String abbreviate(String s, int maxLen) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (maxLen <= 0) {
      Asserts.fail();
    }
    return s.length() - maxLen <= 3 ? s : s.substring(0, maxLen) + "...";
  }

  /**
   * Each run of spaces and newlines becomes one space; "a \n b" gives "a b". Tabs, carriage
   * returns and other whitespace are copied unchanged, and leading or trailing runs are collapsed,
   * not removed.
   */
  public static String collapseSpaces(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final int n = s.length();
    StringBuilder sb = new StringBuilder(n);
    boolean wasSpace = false;
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      if (c == '\n' || c == ' ') {
        if (!wasSpace) {
          sb.append(' ');
          wasSpace = true;
        }
      } else {
        sb.append(c);
        wasSpace = false;
      }
    }
    return sb.toString();
  }

  /**
   * Joins "\n"-separated string where each line may be surrounded with spaces, to a single line by separating the
   * trimmed lines with {@link #emDashSpaced}.
   * Blank lines are skipped.
   */
  public static String joinNonEmptyLines(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    StringBuilder sb = new StringBuilder();
    // Example: "  a \n\n b " gives the trimmed lines "a" and "b", joined as "a — b".
    for (String line : s.split("\n")) {
      line = line.trim();
      if (line.isEmpty()) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append(emDashSpaced);
      }
      sb.append(line);
    }
    return sb.toString();
  }

  /**
   * <p>Trims given text, and collapse its sequential empty lines to a single empty line. Make sure text ends with "\n".</p>
   * <p>Useful for expected and actual texts normalization before comparing in tests.</p>
   */
  public static String normalizeBlankLines(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    s = s.trim();
    // A single line is returned trimmed but without the trailing newline that multi-line input
    // gets.
    if (s.indexOf('\n') == -1) return s;
    String[] lines = s.split("\n");
    StringBuilder sb = new StringBuilder();
    boolean blankLineAdded = false;
    for (String line : lines) {
      if (line.trim().isEmpty()) {
        if (!blankLineAdded) {
          blankLineAdded = true;
          sb.append('\n');
        }
      } else {
        appendSeparated(sb, line, '\n');
        blankLineAdded = false;
      }
    }
    sb.append('\n');
    return sb.toString();
  }

  /**
   * Replaces each occurrences of "\r\n" with "\n".
   */
  public static String normalizeNewlines(String v) {
    if (v == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // A lone "\r" is left as it is.
    return replaceAll(v, "\r\n", "\n");
  }

  /**
   * Example: prefix "- ", items {"a", "b"}, suffix "\n" and complete true give "- a\n- b\n". An
   * empty array gives "".
   */
  public static String joinAffixed(String prefix, String[] items, String suffix, boolean complete) {
    if (prefix == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (items == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (suffix == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.length; i++) {
      String item = items[i];
      sb.append(prefix);
      sb.append(item);
      // With complete true every item gets the suffix; with false the last one does not.
      // joinLines and prefixLines pass true; join passes false, so sep only stands between items.
      if (complete || i < items.length - 1) {
        sb.append(suffix);
      }
    }
    return sb.toString();
  }

  public static String joinLines(String[] list) {
    if (list == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return joinAffixed("", list, "\n", true);
  }

  public static String prefixLines(String prefix, String[] list) {
    if (prefix == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (list == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return joinAffixed(prefix, list, "\n", true);
  }

  /**
   * Copies the list into an array and uses the array overload.
   */
  public static String prefixLines(String prefix, List<String> list) {
    if (prefix == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (list == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return prefixLines(prefix, list.toArray(new String[list.size()]));
  }

  /**
   * Example: join({"a", "b", "c"}, ", ") gives "a, b, c".
   */
  public static String join(String[] list, String sep) {
    if (list == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (sep == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return joinAffixed("", list, sep, false);
  }

  /**
   * Cuts at the first char of text that equals any char in separators: "a.b:c" with ".:" gives
   * "a". The whole text is returned when no separator occurs.
   */
  public static String substringBeforeAny(String text, String separators) {
    if (text == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (separators == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (text.isEmpty() || separators.isEmpty()) {
      return text;
    }
    final int sepCount = separators.length();
    final int n = text.length();
    for (int i = 0; i < n; i++) {
      final char c = text.charAt(i);
      for (int sepIndex = 0; sepIndex < sepCount; sepIndex++) {
        if (c == separators.charAt(sepIndex)) {
          return text.substring(0, i);
        }
      }
    }
    return text;
  }

  public static String substringBefore(String text, char separator) {
    if (text == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (text.isEmpty()) {
      return text;
    }
    int i = text.indexOf(separator);
    return i < 0 ? text : text.substring(0, i);
  }

  /**
   * Scans backwards and returns what follows the last separator char: "a.b:c" with ".:" gives "c".
   * A separator at the very end gives "".
   */
  public static String substringAfterLastAny(String text, String separators) {
    if (text == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (separators == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (text.isEmpty() || separators.isEmpty()) {
      return text;
    }
    final int sepCount = separators.length();
    for (int i = text.length() - 1; i >= 0; i--) {
      final char c = text.charAt(i);
      for (int sepIndex = 0; sepIndex < sepCount; sepIndex++) {
        if (c == separators.charAt(sepIndex)) {
          return text.substring(i + 1);
        }
      }
    }
    return text;
  }

  /**
   * Returns the whole string when the separator is absent, and "" when it is the last char.
   */
  public static String substringAfterLast(String str, char separator) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (str.isEmpty()) {
      return str;
    }
    int i = str.lastIndexOf(separator);
    return i < 0 ? str : str.substring(i + 1);
  }

  public static String removePrefix(String s, String prefix) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (prefix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Only one leading occurrence is removed: "aab" with prefix "a" gives "ab".
    return s.startsWith(prefix)
        ? s.substring(prefix.length())
        : s;
  }

  public static String removeSuffix(String s, String suffix) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (suffix == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return s.endsWith(suffix)
        ? s.substring(0, s.length() - suffix.length())
        : s;
  }

  /**
   * A zero or negative count gives an empty string.
   */
  public static String repeat(char ch, int count) {
    String result;
    if (count <= 0) {
      result = "";
    } else {
      char[] chars = new char[count];
      Arrays.fill(chars, ch);
      result = new String(chars);
    }
    return result;
  }

  /**
   * A string already at or over the target length is returned unchanged, not truncated, because
   * repeat gets a count of zero or less.
   */
  public static String padRight(String str, int length, char padChar) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return str + repeat(padChar, length - str.length());
  }

  public static String padRight(String str, int length) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return padRight(str, length, ' ');
  }

  public static String trimTrailing(String str) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int i = str.length();
    // Every char up to and including the space is removed, so trailing tabs, newlines and other
    // control chars go too.
    while (i > 0 && str.charAt(i - 1) <= ' ') {
      i--;
    }
    return str.substring(0, i);
  }

  public static String pluralize(long count, String singular) {
    if (singular == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Only a count of exactly 1 is singular; 0 gives "0 items" and -1 gives "-1 items" for "item".
    return String.valueOf(count) + " " + (count == 1 ? singular : singular + 's');
  }

  public static String pluralize(long count, String singular, String plural) {
    if (singular == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (plural == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    return String.valueOf(count) + " " + (count == 1 ? singular : plural);
  }

  public static String quote(String str) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Existing quote marks inside str are not escaped.
    return '"' + str + '"';
  }

  public static String quoteIfSpaces(String str) {
    if (str == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Only the space char is checked; tabs and newlines do not trigger quoting.
    return str.contains(" ") ? quote(str) : str;
  }

  public static String escapeXml(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return escapeXml(s, false);
  }

  public static String escapeXmlWithBreaks(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return escapeXml(s, true);
  }

  /**
   * The builder is created lazily at the first char that needs replacing, first copying the
   * unchanged prefix s[0, i). If nothing is replaced, the original instance is returned. Example:
   * "a<b" creates the builder at i = 1 with "a", appends "&lt;", then "b".
   */
  private static String escapeXml(String s, boolean replaceNewLines) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    StringBuilder sb = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      String repl;
      switch (c) {
        case '"':
          repl = "&quot;";
          break;
        case '\'':
          repl = "&apos;";
          break;
        case '<':
          repl = "&lt;";
          break;
        case '>':
          repl = "&gt;";
          break;
        case '&':
          repl = "&amp;";
          break;
        default:
          // In break mode '\n' becomes "<br/>" while '\r' is still copied, so "\r\n" gives
          // "\r<br/>".
          if (replaceNewLines && c == '\n') {
            repl = "<br/>";
          } else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
            if (sb != null) {
              sb.append(c);
            }
            continue;
          } else {
            // Control chars below 0x20 other than tab, newline and carriage return become a space.
            repl = " ";
          }
      }
      if (sb == null) {
        sb = new StringBuilder();
        sb.append(s, 0, i);
      }
      sb.append(repl);
    }
    return sb != null ? sb.toString() : s;
  }

  /**
   * An empty string returns true, since no char fails the check.
   */
  public static boolean isAlphanumeric(String s) {
    if (s == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    int n = s.length();
    for (int i = 0; i < n; i++) {
      if (!Character.isLetterOrDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static boolean isValidQualifiedName(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name.isEmpty()) {
      return false;
    }
    // These checks ensure that splitting on dots yields no empty part, so part.charAt(0) below
    // always has a char. Example: "java.util" passes, while "1a.b" fails on its first char and
    // "a..b" fails here.
    if (name.startsWith(".") || name.endsWith(".") || name.contains("..")) {
      return false;
    }
    String[] parts = name.split("\\.");
    for (String part : parts) {
      if (!Character.isJavaIdentifierStart(part.charAt(0))) {
        return false;
      }
      for (int i = 1; i < part.length(); i++) {
        if (!Character.isJavaIdentifierPart(part.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }

  public static Integer parseIntOrNull(String value) {
    if (value == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    try {
      // Accepts an optional sign; text with spaces or a value outside the int range gives null
      // instead of throwing.
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
    }
    return null;
  }

  public static Long parseLongOrNull(String value) {
    if (value == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ignored) {
    }
    return null;
  }

  public static void appendSeparated(StringBuilder sb, String s, char separator) {
    if (sb == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (s == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // The separator is added only when the builder already has text, so the first piece is
    // appended bare and a builder prefilled by the caller does get a separator.
    if (sb.length() > 0) {
      sb.append(separator);
    }
    sb.append(s);
  }

  public static void appendSeparated(StringBuilder sb, String s, String separator) {
    if (sb == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (s == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (separator == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (sb.length() > 0) {
      sb.append(separator);
    }
    sb.append(s);
  }

  public static void appendSeparated(StringBuilder sb, String s) {
    if (sb == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (s == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Uses a comma with no following space.
    appendSeparated(sb, s, ',');
  }

  /**
   * Joins two strings with a comma, skipping a null or empty one.
   */
  public static String joinNonEmpty(String s1, String s2) {
    // Null arguments count as empty, so joinNonEmpty(null, "b") gives "b" and two null arguments
    // give "".
    s1 = nullToEmpty(s1);
    s2 = nullToEmpty(s2);
    String result;
    //noinspection IfMayBeConditional
    if (s1.isEmpty()) {
      result = s2;
    } else if (s2.isEmpty()) {
      result = s1;
    } else {
      result = s1 + "," + s2;
    }
    return result;
  }
}

/*
 * Turns user search patterns into regular-expression Matchers. A pattern starting with "=" is
 * compiled as a regex as given; anything else is read as a glob, where "*" matches any run and, in
 * camel-case mode, each uppercase letter may start a new word segment. Matchers come back bound to
 * an empty string, so they must be reset onto input before use.
 */
package com.alvero.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Globs {
  /**
   * Global switch read once per conversion: when true, the gap before a camel-case hump may also
   * contain dots.
   */
  public static boolean crossDots = true;

  public static final String SPECIAL_CHARS = ".[](){}$^+-|!?\\";

  private static String escapeChar(char c) {
    StringBuilder r = new StringBuilder();
    if (SPECIAL_CHARS.indexOf(c) != -1) {
      r.append('\\').append(c);
    } else if (Character.isLetterOrDigit(c)) {
      r.append(c);
    } else {
      r.append("\\u").append(TextUtil.toPaddedHexLower(c, 4));
    }
    return r.toString();
  }

  /**
   * True when every char is an uppercase letter, allowing one '*' only as the last char: "ABC*"
   * passes, "A*B" and "AbC" fail, and an empty string passes.
   */
  private static boolean isUpperCaseWord(String s) {
    if (s == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean good = Character.isLetter(c) && Character.isUpperCase(c);
      if (!good) {
        boolean asterisk = c == '*';
        if (!asterisk || i != s.length() - 1) {
          return false;
        }
      }
    }
    return true;
  }

  public static String globToRegex(String glob, boolean caseSensitive, boolean camelCase) {
    if (glob == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    boolean crossDots = Globs.crossDots;
    StringBuilder result = new StringBuilder();
    int upperCaseCharacters = 0;
    boolean lastWasLetter = false;
    boolean lastWasAsterisk = false;
    boolean isUpperCaseWord = isUpperCaseWord(glob);
    for (int i = 0; i < glob.length(); i++) {
      lastWasLetter = false;
      char c = glob.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        lastWasAsterisk = false;
        if (caseSensitive) {
          result.append(c);
        } else {
          // Outside camel-case mode each letter becomes a class of both cases, e.g. a to [aA]; a
          // digit has one case and becomes [5].
          if (!camelCase) {
            result.append('[');
            char c1 = Character.toLowerCase(c);
            char c2 = Character.toUpperCase(c);
            if (c1 != c2) { // lower case of digit equals to its upper case 
              result.append(c1).append(c2);
            } else {
              result.append(c);
            }
            result.append(']');
          } else {
            // In camel-case mode an uppercase letter in a mixed-case glob becomes an alternation,
            // e.g. "FoB" gives (F|f)[oO]([a-zA-Z0-9\.\$_]*B|b); in an all-caps glob the letters
            // stay plain, separated by the gap class.
            if (Character.isUpperCase(c)) {
              if (!isUpperCaseWord) {
                result.append('(');
              }

              if (i > 0) {
                if (crossDots) {
                  result.append("[a-zA-Z0-9\\.\\$_]*");
                } else {
                  result.append("[a-zA-Z0-9\\$_]*");
                }
              }
              result.append(c);

              if (!isUpperCaseWord) {
                result.append('|').append(Character.toLowerCase(c)).append(')');
              }
              lastWasLetter = true;
              // The counter is compared before it grows, so the 12th uppercase letter ends
              // conversion with a trailing .* and the rest of the glob is ignored.
              if (upperCaseCharacters++ > 10) {
                result.append(".*");
                return result.toString();
              }
            } else if (Character.isLowerCase(c)) {
              result.append('[').append(c).append(Character.toUpperCase(c)).append(']');
            } else {
              result.append(c);
            }
          }
        }
      } else if (c == '*') {
        // A run of asterisks collapses to one .*, since lastWasAsterisk is cleared only by a
        // letter, digit or other char.
        if (!lastWasAsterisk) {
          lastWasAsterisk = true;
          result.append(".*");
        }
      } else {
        lastWasAsterisk = false;
        result.append(escapeChar(c));
      }
    }

    if (glob.endsWith(" ") || lastWasAsterisk) {
      if (lastWasLetter) {
        result.append("[a-z0-9]*");
      }
    }

    return result.toString();
  }

  private static String trimWildcards(String s) {
    if (s == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    while (s.startsWith("*")) {
      s = s.substring(1);
    }
    while (s.endsWith("*")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  public static Matcher compilePattern(String regex) throws PatternSyntaxException {
    if (regex == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
    return pattern.matcher("");
  }

  public static Matcher compileWithOptions(String pattern, boolean caseSensitive, boolean camelCase) {
    if (pattern == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    // "=" marks a raw regex; case-insensitive mode adds Unicode case folding.
    if (pattern.startsWith("=")) {
      Pattern rx = Pattern.compile(pattern.substring(1), (caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)) | Pattern.DOTALL);
      return rx.matcher("");
    } else {
      // Leading and trailing asterisks are dropped so the regex neither starts nor ends with .*.
      pattern = trimWildcards(pattern);
      String regex = globToRegex(pattern, caseSensitive, camelCase);
      return compilePattern(regex);
    }
  }

  public static Matcher compileGlob(String glob) {
    if (glob == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    return compileWithOptions(glob, false, true);
  }

  /**
   * Unlike compileWithOptions, this and compileCamelCase keep the glob's outer asterisks and give
   * "=" no special meaning.
   */
  public static Matcher compileCaseSensitive(String pattern) {
    if (pattern == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    String regex = globToRegex(pattern, true, false);
    return compilePattern(regex);
  }

  public static Matcher compileCamelCase(String pattern) {
    if (pattern == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    String regex = globToRegex(pattern, false, true);
    return compilePattern(regex);
  }
}

/*
 * Expands ${name} placeholders in a string with the values of JVM system properties.
 */
package com.almworks.jira.alvero;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
  public static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");

  public static String replaceProperties(String path, boolean tolerateMissingProperties) {
    Matcher matcher = REPLACEMENT_PATTERN.matcher(path);
    StringBuffer buffer = new StringBuffer();
    while (matcher.find()) {
      String replacement = System.getProperty(matcher.group(1));
      // A missing property makes the whole result null in strict mode and expands to an empty
      // string otherwise; e.g. "lib/${os.arch}" becomes "lib/amd64" when os.arch is amd64.
      if (replacement == null) {
        if (!tolerateMissingProperties)
          return null;
        else
          replacement = "";
      }
      // quoteReplacement keeps a $ or \ in a property value from being read as a group reference.
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(buffer);
    return buffer.toString();
  }
}

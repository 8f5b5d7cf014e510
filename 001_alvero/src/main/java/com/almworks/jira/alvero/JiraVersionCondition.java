/*
 * Web condition that decides once, in init, whether the running JIRA version passes every version
 * test given as parameters, and then answers each shouldDisplay with that stored result. Each
 * parameter key names an operator from OPERATORS and its value is the version to compare against;
 * VERSION_COMPARATOR compares the running version with that value and the operator tests the sign
 * of the result. Every test must pass, and any malformed version makes the condition false.
 */
package com.almworks.jira.alvero;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraVersionCondition implements Condition {
  private static final Logger logger = LoggerFactory.getLogger(JiraVersionCondition.class);
  private final String myJiraVersion;
  /**
   * Written only by init; shouldDisplay just reads it.
   */
  private boolean mySatisfied;

  public JiraVersionCondition(BuildUtilsInfo buildUtilsInfo) {
    myJiraVersion = buildUtilsInfo.getVersion();
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
    // With no parameters, or only unknown ones, the condition stays true.
    mySatisfied = true;
    try {
      for (Map.Entry<String, String> e : params.entrySet()) {
        final Operator operator = OPERATORS.get(e.getKey());
        if (operator == null) {
          logger.warn("Unknown operator " + e.getKey());
          continue;
        }
        // Positive when the running version is newer; e.g. running 7.2 against lessOrEqual=7.1
        // compares 7=7, then 2>1, giving 1, so the test fails and the rest are skipped.
        final int comparison = VERSION_COMPARATOR.compare(myJiraVersion, e.getValue());
        if (!operator.apply(comparison)) {
          mySatisfied = false;
          return;
        }
      }
    } catch (IllegalArgumentException e) {
      // Also reached through NumberFormatException, a subclass, when a version part is too large
      // for an int; like a malformed version, it makes the condition false.
      logger.error("Error evaluating version condition", e);
      mySatisfied = false;
    }
  }

  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    return mySatisfied;
  }

  private interface Operator {
    boolean apply(int comparison);
  }

  private static final Map<String, Operator> OPERATORS;
  private static final Comparator<String> VERSION_COMPARATOR;

  static {
    final Map<String, Operator> operators = new HashMap<>();
    operators.put("equal", new Operator() {
      public boolean apply(int comparison) {
        return comparison == 0;
      }
    });
    operators.put("notEqual", new Operator() {
      public boolean apply(int comparison) {
        return comparison != 0;
      }
    });
    operators.put("less", new Operator() {
      public boolean apply(int comparison) {
        return comparison < 0;
      }
    });
    operators.put("lessOrEqual", new Operator() {
      public boolean apply(int comparison) {
        return comparison <= 0;
      }
    });
    operators.put("greater", new Operator() {
      public boolean apply(int comparison) {
        return comparison > 0;
      }
    });
    operators.put("greaterOrEqual", new Operator() {
      public boolean apply(int comparison) {
        return comparison >= 0;
      }
    });
    OPERATORS = Collections.unmodifiableMap(operators);

    VERSION_COMPARATOR = new Comparator<String>() {
      private final Pattern myVersionPattern = Pattern.compile("\\d+(\\.\\d+)*");

      public int compare(String o1, String o2) {
        if (o1 == null)
          throw new IllegalArgumentException("o1 is null");
        if (o2 == null)
          throw new IllegalArgumentException("o2 is null");
        // A version with any non-digit text, such as a suffix after a dash, or an empty string is
        // rejected here.
        if (!myVersionPattern.matcher(o1).matches())
          throw new IllegalArgumentException(o1);
        if (!myVersionPattern.matcher(o2).matches())
          throw new IllegalArgumentException(o2);
        final String[] parts1 = o1.split("\\.");
        final String[] parts2 = o2.split("\\.");
        final int len = Math.min(parts1.length, parts2.length);
        // Parts compare as numbers, not text: 6.12 is greater than 6.9, and 6.04 equals 6.4.
        for (int i = 0; i < len; i++) {
          final int v1 = Integer.parseInt(parts1[i]);
          final int v2 = Integer.parseInt(parts2[i]);
          if (v1 != v2) {
            return v1 < v2 ? -1 : 1;
          }
        }
        // common prefix is equal: the version with more components is greater
        if (parts1.length < parts2.length)
          return -1;
        if (parts2.length < parts1.length)
          return 1;
        return 0;
      }
    };
  }
}

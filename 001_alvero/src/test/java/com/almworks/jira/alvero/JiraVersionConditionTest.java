/*
 * Checks that JiraVersionCondition compares the running JIRA version, supplied by a lambda, with
 * each configured operator/version pair by number rather than as text, and that it shows only when
 * every pair holds; a running version with a -SNAPSHOT suffix is not shown even for greaterOrEqual
 * 7.0.
 */
package com.almworks.jira.alvero;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JiraVersionConditionTest {
  @Test
  public void comparesRunningVersionByNumbers() {
    assertTrue(shows("7.2", "equal", "7.2"));
    assertFalse(shows("7.2", "less", "7.2"));
    // The comparison is numeric per part: 10 is greater than 9, while text order would put "7.10"
    // before "7.9".
    assertTrue(shows("7.10", "greater", "7.9"));
    // A trailing zero part still counts: 7.0 is greater than 7, not equal to it.
    assertTrue(shows("7.0", "greater", "7"));
    assertFalse(shows("7.2.0-SNAPSHOT", "greaterOrEqual", "7.0"));
    // every param must hold
    Map<String, String> params = new HashMap<>();
    params.put("greaterOrEqual", "7.0");
    params.put("less", "7.2");
    // 7.2 meets greaterOrEqual 7.0 but fails less 7.2, so the whole condition is false.
    assertFalse(shows("7.2", params));
  }

  private static boolean shows(String running, String operator, String version) {
    return shows(running, Collections.singletonMap(operator, version));
  }

  private static boolean shows(String running, Map<String, String> params) {
    // The version comes from the lambda instead of a live JIRA, and shouldDisplay gets an empty
    // context.
    JiraVersionCondition condition = new JiraVersionCondition(() -> running);
    condition.init(params);
    return condition.shouldDisplay(Collections.emptyMap());
  }
}

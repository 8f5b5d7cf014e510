/*
 * Checks that TextUtil.join places the separator only between items, and none for a single item.
 */
package com.alvero.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextUtilTest {
  @Test
  public void joinPutsTheSeparatorOnlyBetweenItems() {
    assertEquals("a, b, c", TextUtil.join(new String[]{"a", "b", "c"}, ", "));
    assertEquals("a", TextUtil.join(new String[]{"a"}, ", "));
  }
}

/*
 * Tests Quoter. A string with backslashes, spaces, "=" and a non-ASCII character is quoted into
 * text with nothing left to quote, and unquotes to the original. Plain text passes through quote
 * unchanged, and malformed quoted text comes back from unquote as it is.
 */
package com.alvero.runtime;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuoterTest {
  @Test
  public void quoteRoundTripsAndLeavesPlainOrBrokenTextAlone() {
    final String text = "C:\\Program Files\\app dir=\u00e9";
    final String quoted = Quoter.quote(text);
    assertEquals(false, Quoter.containsCharactersToQuote(quoted));
    assertEquals(text, Quoter.unquote(quoted));
    assertEquals("a b", Quoter.unquote(Quoter.quote("a b")));
    assertEquals("plain/path-1_x.y", Quoter.quote("plain/path-1_x.y"));
    // an odd length or a non-hex digit leaves the text as it is
    assertEquals("YJPQUOTED612", Quoter.unquote("YJPQUOTED612"));
    assertEquals("YJPQUOTED6z", Quoter.unquote("YJPQUOTED6z"));
  }
}

/*
 * Collects name/value pairs in insertion order, with null entries acting as blank-line separators.
 * format() renders them as names right-aligned to the longest one, followed by ": " and the value.
 * Multi-line values continue on the following lines, indented so that they start under the first
 * line of the value.
 */
package com.alvero.util;

import java.util.ArrayList;
import java.util.Date;

//
// Name/value listing formatted as aligned text lines
//
public class PropertyTable {
  /**
   * Immutable pair whose name and value are both non-null.
   */
  private static final class Entry {
    private Entry(String name, String value) {
      if (name == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (value == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      this.name = name;
      this.value = value;
    }

    final String name;
    final String value;
  }

  private final ArrayList entries = new ArrayList();

  public void add(String name, String value) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    entries.add(new Entry(name, value));
  }

  public void add(String name, Date date) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // A null date is stored as the text "null".
    entries.add(new Entry(name, date == null ? "null" : date.toString()));
  }

  public void add(String name, int value) {
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    add(name, String.valueOf(value));
  }

  /**
   * Separators are never added first or twice in a row: the call does nothing on an empty table or
   * when the last entry is already a separator.
   */
  public void addSeparator() {
    if (entries.isEmpty()) {
      return;
    }
    final Entry lastEntry = (Entry)entries.get(entries.size() - 1);
    if (lastEntry == null) {
      return;
    }
    entries.add(null);
  }

  /**
   * The first pass finds the longest name, and the second pass pads every other name to that
   * width.
   */
  public String format() {
    int maxNameLength = 0;
    for (Object item : entries) {
      Entry entry = (Entry)item;
      if (entry != null) {
        maxNameLength = Math.max(maxNameLength, entry.name.length());
      }
    }

    final String keyValueSeparator = ": ";
    final StringBuilder builder = new StringBuilder();
    for (Object item : entries) {
      Entry entry = (Entry)item;
      if (entry == null) {
        builder.append("\n");
        continue;
      }

      // Right-aligns the name; with the names "id" and "status", "id" gets 4 leading spaces.
      final int padSpaces = maxNameLength - entry.name.length();
      for (int i = 0; i < padSpaces; i++) {
        builder.append(' ');
      }

      // The " = " replaces both the name and ": ", and after maxNameLength - 1 pad spaces the
      // value still starts at column maxNameLength + 2, like every other entry.
      if (entry.name.equals(EQUALS_SIGN)) {
        builder.append(" = ");
      }
      else {
        builder.append(entry.name);
        builder.append(keyValueSeparator);
      }

      // split drops trailing empty strings, so "a\n" prints one line, while an empty value still
      // prints one empty line.
      final String[] lines = entry.value.split("\n");
      for (int i = 0; i < lines.length; i++) {
        final String line = lines[i];
        if (i != 0) {
          // Indents continuation lines by maxNameLength + 2 so they line up under the first line
          // of the value.
          for (int j = 0; j < maxNameLength + keyValueSeparator.length(); j++) {
            builder.append(' ');
          }
        }
        builder.append(line);
        builder.append("\n");
      }
    }
    return builder.toString();
  }

  public static final String EQUALS_SIGN = "=";

}

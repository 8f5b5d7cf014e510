package com.alvero.probes.builtin;

import com.alvero.probes.StringColumn;
import com.alvero.probes.Table;

/**
 * Built-in probe that records messages (from the client, alarms and triggers) in the "Messages"
 * event table, one row per message.
 */
public final class Messages {
  private static final MessageTable T_MESSAGES = new MessageTable();

  /**
   * Adds one row per call and closes it; header, text and details go to StringColumn.setValue as
   * given, null included.
   */
  public static void message(String header, String text, String details) {
    // All three columns are filled between createRow and closeRow.
    int row = T_MESSAGES.createRow();
    T_MESSAGES.myHeader.setValue(row, header);
    T_MESSAGES.myText.setValue(row, text);
    T_MESSAGES.myDetails.setValue(row, details);
    T_MESSAGES.closeRow(row);
  }

  private static final class MessageTable extends Table {
    public final StringColumn myHeader = new StringColumn("Header");
    public final StringColumn myText = new StringColumn("Text");
    public final StringColumn myDetails = new StringColumn("Details");

    MessageTable() { super(Messages.class, "Messages", MASK_FOR_POINT_EVENTS); }
  }
}

/*
 * Column that writes a class's fully qualified name as a string into an event-table row, skipping
 * ignored rows.
 */
package com.alvero.probes;

import com.alvero.AgentSettings;
import com.alvero.runtime.Callback;

public final class ClassNameColumn extends Column {
  public ClassNameColumn(String name) {
    super(name);
  }

  public void setValue(int row, Class clz) {
    if (Table.shouldIgnoreRow(row)) return;
    checkTable();
    Callback.setEventTableStringColumn(myTableIndex, row, myIndex, clz.getName());
  }

  @Override
  int getTypeID() {
    return AgentSettings.COLUMN_TYPE_CLASS_NAME;
  }
}

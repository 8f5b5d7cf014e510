/*
 * Int column whose name is the index of the referenced table and whose values are row numbers in
 * that table.
 */
package com.alvero.probes;

import com.alvero.AgentSettings;
import com.alvero.runtime.Callback;

/**
 * Column with type int referencing rows of the table
 */
public final class ForeignKeyColumn extends Column {
  public ForeignKeyColumn(Table table) {
    // The name is the target table's index as text, e.g. index 3 gives "3".
    super(Integer.toString(table.getIndex()));
  }

  public void setValue(int row, int value) {
    if (Table.shouldIgnoreRow(row)) return;
    checkTable();
    Callback.setEventTableInt32Column(myTableIndex, row, myIndex, value);
  }

  @Override
  int getTypeID() {
    return AgentSettings.COLUMN_TYPE_FOREIGN_KEY;
  }
}

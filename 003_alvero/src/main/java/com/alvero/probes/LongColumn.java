/*
 * Long column that writes values through Callback after skipping ignored rows and checking that
 * the column is attached to a table.
 */
package com.alvero.probes;

import com.alvero.AgentSettings;
import com.alvero.runtime.Callback;

/**
 * Column of long values
 */
public final class LongColumn extends Column {
  public LongColumn(String name) {
    super(name);
  }

  public void setValue(int row, long value) {
    if (Table.shouldIgnoreRow(row)) return;
    checkTable();
    Callback.setEventTableLongColumn(myTableIndex, row, myIndex, value);
  }

  /**
   * equivalent to <code>if (value > 0) setValue(row, value)</code>
   */
  public void setValueIfPositive(int row, long value) {
    // Zero and negative values are dropped, e.g. -5 leaves the row unset.
    if (value > 0) setValue(row, value);
  }

  @Override
  int getTypeID() {
    return AgentSettings.COLUMN_TYPE_LONG;
  }
}

/*
 * Column storing object references as long IDs from Callback.objectGetID, with 0 for a null value;
 * ignored rows are skipped.
 */
package com.alvero.probes;

import com.alvero.AgentSettings;
import com.alvero.runtime.Callback;
import org.jetbrains.annotations.Nullable;

/**
 * Column of object reference values
 */
public final class ObjectColumn<T> extends Column {
  public ObjectColumn(String name) {
    super(name);
  }

  public void setValue(int row, @Nullable T value) {
    if (Table.shouldIgnoreRow(row)) return;
    checkTable();
    Callback.setEventTableLongColumn(myTableIndex, row, myIndex, value != null ? Callback.objectGetID(value) : 0);
  }

  @Override
  int getTypeID() {
    return AgentSettings.COLUMN_TYPE_OBJECT;
  }
}

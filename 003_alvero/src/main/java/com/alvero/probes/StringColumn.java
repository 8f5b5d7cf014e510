/*
 * Writes string values into one event-table column through Callback. Rows at or below NO_ROW are
 * skipped, and checkTable runs before each write.
 */
package com.alvero.probes;

import com.alvero.AgentSettings;
import com.alvero.runtime.Callback;

public final class StringColumn extends Column {
    public StringColumn(String name) {
        super(name);
    }

    public void setValue(int row, String value) {
        if (Table.shouldIgnoreRow(row)) {
            return;
        }
        checkTable();
        Callback.setEventTableStringColumn(myTableIndex, row, myIndex, value);
    }

    @Override
    int getTypeID() {
        return AgentSettings.COLUMN_TYPE_STRING;
    }
}

/*
 * Event table whose rows link to a registry's resource table and carry one long column named
 * Bytes, written through LongColumn.setValueIfPositive. The table is registered as soon as
 * construction ends.
 */
package com.alvero.probes;

public class TableLongBytes extends Table {
    private final LongColumn myColumn;

    public TableLongBytes(ResourceRegistry<?, ?> parent, String name, long mask) {
        super(parent == null ? null : parent.getResourceTable(), name, mask);
        if (parent == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        myColumn = new LongColumn("Bytes");
        // Registration must wait until myColumn is set, since ensureCreated reads it by reflection
        // and a null field would throw.
        getIndex();
    }

    public final void setBytes(int row, long bytes) {
        myColumn.setValueIfPositive(row, bytes);
    }
}

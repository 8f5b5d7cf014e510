/*
 * Event table whose rows link to a registry's resource table and carry one int column named Bytes,
 * written through IntColumn.setValueIfPositive. The table is registered as soon as construction
 * ends.
 */
package com.alvero.probes;

public class TableIntBytes extends Table {
    private final IntColumn myColumn;

    public TableIntBytes(ResourceRegistry<?, ?> parent, String name, long mask) {
        super(parent == null ? null : parent.getResourceTable(), name, mask);
        if (parent == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        myColumn = new IntColumn("Bytes");
        // Registration must wait until myColumn is set, since ensureCreated reads it by reflection
        // and a null field would throw.
        getIndex();
    }

    public final void setBytes(int row, int bytes) {
        myColumn.setValueIfPositive(row, bytes);
    }
}

/*
 * Main table for resources. Each row records the resource's class and object ID, plus an optional
 * string column whose caption the caller supplies. Because the optional column may be null,
 * acceptNullColumns is overridden so that table registration skips it.
 */
package com.alvero.probes;

import com.alvero.AgentSettings;

public final class ResourceTable<T> extends Table {
    private final StringColumn myOptionalName;

    private final ClassNameColumn myClass = new ClassNameColumn(AgentSettings.CLASS_NAME);

    private final ObjectColumn<T> myObjectID = new ObjectColumn<>(AgentSettings.RESOURCE_OBJECT_ID_COLUMN);

    public ResourceTable(Class<?> probeClass, String name, String optionalName) {
        super(probeClass, name, 0);
        if (probeClass == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The name column exists only when a caption is given; without one, hasResourceName is
        // false and setResourceName does nothing.
        myOptionalName = optionalName != null ? new StringColumn(optionalName) : null;
    }

    public ResourceTable(Table parent, String name, String optionalName) {
        super(parent, name, 0);
        if (parent == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        myOptionalName = optionalName != null ? new StringColumn(optionalName) : null;
    }

    @Override
    protected boolean acceptNullColumns() {
        return true;
    }

    public void setResourceObject(int row, T resource) {
        if (resource == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        myClass.setValue(row, resource.getClass());
        myObjectID.setValue(row, resource);
    }

    public boolean hasResourceName() {
        return myOptionalName != null;
    }

    public void setResourceName(int row, String name) {
        if (myOptionalName != null) {
            myOptionalName.setValue(row, name);
        }
    }
}

package com.alvero.probes;

import com.alvero.runtime.Callback;
import com.alvero.util.Asserts;

/**
 * Maps resource objects to rows of its resource table. Open and close events go into child tables
 * whose foreign key points at that row. A parent registry, if any, supplies the foreign key of the
 * resource table.
 */
public abstract class ResourceRegistry<T, P> {
    /**
     * Main table for this registry.
     * Stores information on all resources created through this registry.
     */
    private final ResourceTable<T> myResourceTable;

    /**
     * "Open" table for this registry.
     * Stores events related to resource opening (including non-successful opens).
     * Has foreign key to the main table.
     */
    private final Table myOpenTable;

    /**
     * "Close" table for this registry.
     * Stores events related to resource closing (including non-successful closes).
     * Has foreign key to the main table.
     */
    private final Table myCloseTable;

    /**
     * Parent registry; null for a root registry.
     */
    private final ResourceRegistry<P, ?> myParent;

    /**
     * Mapping of resources to row numbers of the main table.
     */
    private final ObjectRowIndexMap<T> myResource2Row = new ObjectRowIndexMap<T>();

    /**
     * Resources whose close was recorded, or whose open threw; only the first close of each is
     * accepted.
     */
    private final ObjectSet<T> myClosedResources = new ObjectSet<T>();

    final Class<?> myProbeClass;

    protected ResourceRegistry(Class<?> probeClass, ResourceRegistry<P, ?> parentRegistry, String resourceTableName, String description, String objectNameColumnCaption) {
        if (probeClass == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (resourceTableName == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        myProbeClass = probeClass;
        myParent = parentRegistry;
        myResourceTable = myParent != null ? new ResourceTable<T>(myParent.getResourceTable(), resourceTableName, objectNameColumnCaption) : new ResourceTable<T>(probeClass, resourceTableName, objectNameColumnCaption);
        myResourceTable.myDescription = description;
        myOpenTable = new Table(myResourceTable, "Open", Table.MASK_FOR_LASTING_EVENTS) {
        };
        myCloseTable = new Table(myResourceTable, "Close", Table.MASK_FOR_LASTING_EVENTS) {
        };
    }

    /**
     * Called on entry to resource-opening method.
     *
     * @return new resource ID
     */
    protected final long openOnEnterImpl() {
        // The resource row comes first; if the open row cannot be created it is deleted again, so
        // no orphan row stays.
        final int row = myResourceTable.createRow();
        if (Table.shouldIgnoreRow(row)) {
            return 0L;
        }
        final int openRow = myOpenTable.createRow();
        if (Table.shouldIgnoreRow(openRow)) {
            myResourceTable.deleteRow(row);
            return 0L;
        }
        // Both rows travel in one long; see composeResourceID.
        return composeResourceID(openRow, row);
    }

    /**
     * Called on successful and unsuccessful exit from resource-opening method.
     * Resource object may be null for unsuccessful open.
     *
     * @param resourceID    new resource ID returned by openOnEnter
     * @param name          resource name; may be null
     * @param resource      resource object to register, or null if open was not successful
     * @param parentResource parent resource, or null if this registry has no parent
     * @param throwable     throwable in case of unsuccessful open, or null if open was successful
     * @param failedEventPolicy policy for unsuccessful open
     *
     * @return new resource row
     */
    protected int openOnExitImpl(long resourceID, String name, T resource, P parentResource, Throwable throwable, final FailedEventPolicy failedEventPolicy) {
        if (failedEventPolicy == null) throw new IllegalArgumentException("Parameter 6 must not be null");
        // A parent resource must be given exactly when this registry has a parent.
        if ((parentResource == null) != (myParent == null)) Asserts.fail();
        final int openRow = getOpenRow(resourceID);
        final int row = getResourceRow(resourceID);
        // Failed open without an object: both rows are dropped.
        if (resource == null) {
            myOpenTable.deleteRow(openRow);
            myResourceTable.deleteRow(row);
            return Table.NO_ROW;
        }
        if (Table.shouldIgnoreRow(row)) {
            return Table.NO_ROW;
        }
        // Only the first registration of an object counts; a second one drops its new rows.
        if (!myResource2Row.putFirst(resource, row)) {
            myOpenTable.deleteRow(openRow);
            myResourceTable.deleteRow(row);
            return Table.NO_ROW;
        }
        // An open that threw but still returned an object is marked closed, so a later close is
        // not recorded.
        if (throwable != null) {
            myClosedResources.add(resource);
        }
        if (throwable != null && failedEventPolicy == FailedEventPolicy.DISCARD) {
            myResource2Row.remove(resource);
            myOpenTable.deleteRow(openRow);
            myResourceTable.deleteRow(row);
            return Table.NO_ROW;
        }
        // If the parent row cannot be found, the open is logged, and both rows and the mapping are
        // dropped.
        if (myParent != null) {
            int parentRow = myParent.getOrCreate(parentResource);
            if (parentRow == Table.NO_ROW) {
                final String message = "warning: cannot get row:\n" +
                        "  resource: " + resource + '\n' +
                        "  parent resource: " + parentResource;
                Callback.messageToLogFile(message);
                myResource2Row.remove(resource);
                myOpenTable.deleteRow(openRow);
                myResourceTable.deleteRow(row);
                return Table.NO_ROW;
            }
            myResourceTable.myFKColumn.setValue(row, parentRow);
        }
        myResourceTable.setResourceObject(row, resource);
        if (myResourceTable.hasResourceName()) {
            myResourceTable.setResourceName(row, getResourceName(name, resource));
        }
        myOpenTable.myFKColumn.setValue(openRow, row);
        // Ends the lasting open event, recording the throwable if any.
        myOpenTable.closeRow(openRow, throwable);
        return row;
    }

    /**
     * Called on entry to resource-closing method.
     *
     * @param resource resource object to register
     *
     * @return new close-event row
     */
    public int closeOnEnter(T resource) {
        if (resource == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The close row is created before the first-close check and deleted if the check rejects
        // it.
        final int closeRow = myCloseTable.createRow();
        if (Table.shouldIgnoreRow(closeRow)) {
            return Table.NO_ROW;
        }
        // Accept only first close
        if (!myClosedResources.addFirst(resource)) {
            myCloseTable.deleteRow(closeRow);
            return Table.NO_ROW;
        }

        // A resource whose open was not recorded is registered here, provided its parent can be
        // found.
        int row = getOrCreate(resource);
        if (Table.shouldIgnoreRow(row)) {
            myCloseTable.deleteRow(closeRow);
            return Table.NO_ROW;
        }

        myCloseTable.myFKColumn.setValue(closeRow, row);

        return closeRow;
    }

    /**
     * Called on successful and unsuccessful exit from resource-closing method.
     *
     * @param closeRow      row corresponding to resource-closing event,
     *                      as returned by closeOnEnter.
     * @param throwable     throwable in case of unsuccessful close, or null otherwise
     */
    public void closeOnExit(int closeRow, Throwable throwable) {
        myCloseTable.closeRow(closeRow, throwable);
    }

    ////// Low level support api below

    public ResourceTable<T> getResourceTable() {
        return myResourceTable;
    }

    /**
     * Returns null by default, so a registry with a parent must override this or getOrCreate
     * yields NO_ROW.
     */
    protected P retrieveParent(T resource) throws Exception {
        if (resource == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return null;
    }

    public int get(T resource) {
        return myResource2Row.get(resource);
    }

    public int getOrCreate(T resource) {
        int row = myResource2Row.get(resource);
        if (row != Table.NO_ROW) {
            return row;
        }
        P parentResource = null;
        if (myParent != null) {
            // Any throwable is swallowed; the resulting null counts as an unresolved parent.
            try {
                parentResource = retrieveParent(resource);
            } catch (Throwable t) {
            }
            if (parentResource == null) {
                return Table.NO_ROW;
            }
            myParent.getOrCreate(parentResource);
        }
        // Registration without an open event: the open row is NO_ROW, so deleting or closing it
        // does nothing. DISCARD applies.
        return openOnExitImpl(composeResourceID(Table.NO_ROW, myResourceTable.createRow()), getResourceName(null, resource), resource, parentResource, null, FailedEventPolicy.DISCARD);
    }

    /**
     * An explicit name wins; otherwise retrieveResourceName is asked, and any throwable yields
     * null.
     */
    private String getResourceName(String name, T resource) {
        String r = null;
        if (resource == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (name != null) {
            r = name;
        } else {
            r = null;
            try {
                r = retrieveResourceName(resource);
            } catch (Throwable t) {
                r = null;
            }
        }
        return r;
    }

    protected String retrieveResourceName(T resource) throws Exception {
        if (resource == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return null;
    }

    /**
     * Transforms realResource -> virtualResource map, keeps only virtualResource -> realRow map.
     * Useful when realResource will surely never be used again.
     *
     * @param realResource      resource previously used as parameter in open/close methods
     * @param virtualResource   resource that should be used instead of realResource
     */
    public void mapAlias(T realResource, T virtualResource) {
        // Null arguments are ignored.
        if (realResource == null || virtualResource == null) {
            return;
        }

        final int realRow = getOrCreate(realResource);
        if (Table.shouldIgnoreRow(realRow)) {
            return;
        }

        // Later lookups of virtualResource return realRow.
        myResource2Row.remove(realResource);
        myResource2Row.put(virtualResource, realRow);
    }

    private static long composeResourceID(int openRow, int row) {
        // Low 32 bits hold openRow, high 32 bits hold row. Example: openRow 5, row 3 gives
        // 0x0000000300000005. The mask keeps a negative openRow from filling the high bits.
        return (long) openRow & 0xFFFFFFFFL | ((long) row) << 32;
    }

    private static int getOpenRow(long resourceID) {
        return (int) resourceID;
    }

    private static int getResourceRow(long resourceID) {
        // Arithmetic shift returns the signed int stored in the high 32 bits.
        return (int) (resourceID >> 32);
    }
}

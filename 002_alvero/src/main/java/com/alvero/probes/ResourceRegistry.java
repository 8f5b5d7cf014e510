/*
 * Records resource objects as rows in a ResourceTable, with Open and Close event tables whose
 * foreign-key columns point at resource rows. Opening is split in two steps. openOnEnterImpl
 * reserves an open row and a resource row and packs both into one long ID. openOnExitImpl uses
 * that ID to bind the object, its name and its parent row, or deletes the rows when nothing was
 * opened or the event is discarded. Closes go through closeOnEnter and closeOnExit, and the closed
 * set lets a resource be closed only once. With a parent registry, rows link to parent rows, which
 * getOrCreate creates on demand through retrieveParent.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;
import com.alvero.util.Asserts;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ResourceRegistry {

  /*
   * object - row
   */
  private final ObjectRowIndexMap myResource2Row = new ObjectRowIndexMap();
  /**
   * Resources already closed or failed to open.
   * Not touched by mapAlias().
   */
  private final ObjectSet myClosedResources = new ObjectSet();

  /**
   * Non-null only for a nested registry. Every resource then needs a parent resource, and this
   * table is created under the parent's table.
   */
  private final ResourceRegistry myParent;
  private final ResourceTable myResourceTable;
  private final Table myOpenTable;
  private final Table myCloseTable;
  final Class myProbeClass;

  protected ResourceRegistry(
      @NotNull Class probeClass,
      @Nullable ResourceRegistry parent,
      @NotNull String resNameSuffix,
      @Nullable String resDescription,
      @Nullable String objectNameColumnCaption)
  {
    if (probeClass == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (resNameSuffix == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    myProbeClass = probeClass;
    myParent = parent;

    if (parent != null) {
      myResourceTable = new ResourceTable(
        parent.myResourceTable,
        resNameSuffix,
        objectNameColumnCaption);
    } else {
      myResourceTable = new ResourceTable(
        probeClass,
        resNameSuffix,
        objectNameColumnCaption);
    }
    myResourceTable.myDescription = resDescription;

    // Event tables for open and close, created under the resource table; their FK columns are set
    // to resource rows.
    myOpenTable = new Table(myResourceTable, "Open", Table.MASK_FOR_LASTING_EVENTS) {};
    myCloseTable = new Table(myResourceTable, "Close", Table.MASK_FOR_LASTING_EVENTS) {};
  }

  // Open

  protected final long openOnEnterImpl() {
    // The resource row is reserved first. If the open row then cannot be created, the resource row
    // is deleted so nothing is left behind.
    int resourceRow = myResourceTable.createRow();
    if (Table.shouldIgnoreRow(resourceRow)) {
      return 0;
    }

    int row = myOpenTable.createRow();
    if (Table.shouldIgnoreRow(row)) {
      myResourceTable.deleteRow(resourceRow);
      return 0;
    }

    return composeResourceID(row, resourceRow);
  }

  protected int openOnExitImpl(
      long resourceID,
      @Nullable String objectName,
      // May be null: the just created rows are deleted then.
      @Nullable Object resource,
      @Nullable Object parentResource,
      @Nullable Throwable openException,
      @NotNull FailedEventPolicy failedEventPolicy) {
    if (failedEventPolicy == null) throw new IllegalArgumentException("Parameter 6 must not be null");

    // A parent resource must be given exactly when this registry has a parent. A mismatch only
    // calls Asserts.fail(), and processing continues.
    if ((parentResource == null) != (myParent == null)) {
      Asserts.fail();
    }

    // objectName may be null here;
    // then it is retrieved if needed, see getResourceName().

    int openRow = getOpenRow(resourceID);
    int resourceRow = getResourceRow(resourceID);

    // No resource object means the open produced nothing, so both reserved rows are dropped.
    if (resource == null) {
      myOpenTable.deleteRow(openRow);
      myResourceTable.deleteRow(resourceRow);
      return Table.NO_ROW;
    }

    // An ignored resource row ends the work here without deleting rows.
    if (Table.shouldIgnoreRow(resourceRow)) {
      return Table.NO_ROW;
    }

    // A false result from putFirst means the object could not be newly mapped, so the reserved
    // rows are removed.
    if (!myResource2Row.putFirst(resource, resourceRow)) {
      myOpenTable.deleteRow(openRow);
      myResourceTable.deleteRow(resourceRow);
      return Table.NO_ROW;
    }

    if (openException != null) {
      // Failed open: treat the resource as already closed.
      myClosedResources.add(resource);
    }

    // The object stays in myClosedResources even when the open is discarded. A later closeOnEnter
    // for it therefore records nothing.
    if ((openException != null) && (failedEventPolicy == FailedEventPolicy.DISCARD)) {
      myResource2Row.remove(resource);
      myOpenTable.deleteRow(openRow);
      myResourceTable.deleteRow(resourceRow);
      return Table.NO_ROW;
    }

    if (myParent != null) {
      // May create the parent's row through the parent's own getOrCreate. If none can be had, this
      // open is undone completely.
      int parentRow = myParent.getOrCreate(parentResource);
      if (parentRow == Table.NO_ROW) {
        Callback.messageToLogFile(
          "warning: cannot get row:\n" +
          "  resource: " + resource + "\n" +
          "  parent resource: " + parentResource);
        myResource2Row.remove(resource);
        myOpenTable.deleteRow(openRow);
        myResourceTable.deleteRow(resourceRow);
        return Table.NO_ROW;
      }
      myResourceTable.myFKColumn.setValue(resourceRow, parentRow);
    }
    myResourceTable.setResourceObject(resourceRow, resource);

    // The name is looked up only when the table has a name column, so retrieveResourceName is not
    // called otherwise.
    if (myResourceTable.hasResourceName()) {
      String sureObjectName = getResourceName(objectName, resource);
      myResourceTable.setResourceName(resourceRow, sureObjectName);
    }

    myOpenTable.myFKColumn.setValue(openRow, resourceRow);

    // Ends the open event row, carrying openException when a failed open was kept by the policy.
    myOpenTable.closeRow(openRow, openException);

    return resourceRow;
  }

  // Close

  /**
   * Creates the close row on enter.
   * @return the close row, or 0 if the event is ignored or the resource is already closed
   */
  public int closeOnEnter(@NotNull Object resource) {
    if (resource == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    
    // The close row is created before the closed-set check and deleted again on every early exit.
    int row = myCloseTable.createRow();
    if (Table.shouldIgnoreRow(row)) {
      return Table.NO_ROW;
    }

    // The resource is marked closed before its row is resolved. If no row is found, it stays
    // marked and later closes are still ignored.
    if (!myClosedResources.addFirst(resource)) {
      // Already closed.
      myCloseTable.deleteRow(row);
      return Table.NO_ROW;
    }

    // A resource that was never seen opening gets a row here, with its parent resolved through
    // retrieveParent.
    int resourceRow = getOrCreate(resource);
    if (Table.shouldIgnoreRow(resourceRow)) {
      myCloseTable.deleteRow(row);
      return Table.NO_ROW;
    }
    myCloseTable.myFKColumn.setValue(row, resourceRow);
    return row;
  }

  public void closeOnExit(int row, @Nullable Throwable exception) {
    // row is the value closeOnEnter returned for this close.
    myCloseTable.closeRow(row, exception);
  }

  public void setOpenException(int row, @NotNull Throwable t) {
    myOpenTable.setEventTableRowException(row, t);
  }

  public ResourceTable getResourceTable() {
    return myResourceTable;
  }

  /**
   * Override to return the parent resource object.
   */
  protected Object retrieveParent(Object resource) throws Exception {
    if (resource == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return null;
  }

  /**
   * @return row assigned with the resource, or 0
   */
  public int get(Object resource) {
    return this.myResource2Row.get(resource);
  }

  /**
   * @param resource
   * @return row assigned with the resource, or 0
   */
  public int getOrCreate(final Object resource) {
    // Fast path for an existing mapping, including an alias added by mapAlias.
    int row = myResource2Row.get(resource);
    if (row != Table.NO_ROW) {
      return row;
    }

    // Parent resource object, required when there is a parent registry.
    Object parent = null;
    if (myParent != null) {
      try {
        parent = retrieveParent(resource);
      }
      catch (Throwable t) {
        // Skip the broken resource.
      }
      if (parent == null) {
        return Table.NO_ROW;
      }
      // Makes sure the parent's row exists. openOnExitImpl looks it up again and undoes this row
      // if it is still missing.
      myParent.getOrCreate(parent);
    }

    // No open event exists for such a resource, so only a resource row is created and the open-row
    // half of the ID is NO_ROW.
    long resourceID = composeResourceID(Table.NO_ROW, myResourceTable.createRow());
    // With DISCARD and a null exception, the row is kept unless the object cannot be mapped or no
    // parent row exists.
    return openOnExitImpl(resourceID, null, resource, parent, null, FailedEventPolicy.DISCARD);
  }

  /**
   * @return objectName if not null, otherwise the name retrieved from the resource, or null
   */
  @Nullable
  private String getResourceName(
      // May be null; retrieved from the resource then.
      @Nullable String objectName,
      @NotNull Object resource)
  {
    if (resource == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    if (objectName != null) {
      return objectName;
    }

    String name = null;
    try {
      name = retrieveResourceName(resource);
    }
    catch (Throwable t) {
      // nothing
    }

    return name;
  }

  /**
   * Override to provide the resource name; may return null.
   */
  protected String retrieveResourceName(Object resource) throws Exception {
    if (resource == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    return null;
  }
  
  public void mapAlias(@Nullable Object origin, @Nullable Object alias) {
    if (origin == null || alias == null) {
      return;
    }

    int row = getOrCreate(origin);
    if (Table.shouldIgnoreRow(row)) {
      return;
    }

    // The alias shares the origin's row, so get and closeOnEnter on the alias resolve to the same
    // resource row.
    myResource2Row.putFirst(alias, row);
  }

  /**
   * Packs resourceRow into the high 32 bits and openRow into the low 32 bits. The mask keeps a
   * negative openRow from filling the high half. Example: openRow 5 and resourceRow 3 give
   * 0x0000000300000005.
   */
  private static long composeResourceID(int openRow, int resourceRow) {
    long openRowUL = openRow;
    long resourceRowUL = resourceRow;
    return (resourceRowUL << 32) | (openRowUL & 0xFFFFFFFFL);
  }

  /**
   * Keeps the low 32 bits: 0x0000000300000005 gives 5.
   */
  public static int getOpenRow(long resourceID) {
    return (int) resourceID;
  }

  /**
   * The arithmetic shift returns the high 32 bits with their sign: 0x0000000300000005 gives 3.
   */
  private static int getResourceRow(long resourceID) {
    return (int) (resourceID >> 32);
  }
}

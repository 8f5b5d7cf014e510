/*
 * Holds one row per tracked resource object, with the object's class, the object itself and, when
 * a caption is given, a name column. The table is either top-level for a probe class or nested
 * under a parent table, matching ResourceRegistry's parent and child registries.
 */
package com.alvero.probes;

import com.alvero.PlatformInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ResourceTable extends Table {
  private final StringColumn myOptionalName;
  private final ClassNameColumn myClass = new ClassNameColumn(PlatformInfo.classKey);

  public ResourceTable(
      @NotNull Class probeClass,
      @NotNull String name,
      @Nullable String optionalName)
  {
    super(probeClass, name, 0L);
    if (probeClass == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The name column exists only when a caption is given; hasResourceName lets callers skip name
    // lookup otherwise.
    myOptionalName = (optionalName != null) ? new StringColumn(optionalName) : null;
  }

  public ResourceTable(
      @NotNull Table parentTable,
      @NotNull String name,
      @Nullable String optionalName)
  {
    super(parentTable, name, 0L);
    if (parentTable == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    myOptionalName = (optionalName != null) ? new StringColumn(optionalName) : null;
  }

  /**
   * Reports that null column values are accepted, such as a null name passed to setResourceName.
   */
  protected boolean acceptNullColumns() {
    return true;
  }

  /**
   * Called from openOnExitImpl() for a newly created row.
   */
  public void setResourceObject(int row, @NotNull Object resource) {
    if (resource == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    myClass.setValue(row, resource.getClass());
    myObjectID.setValue(row, resource);
  }

  public boolean hasResourceName() {
    return myOptionalName != null;
  }

  private final ObjectColumn myObjectID = new ObjectColumn(PlatformInfo.resourceObjectIdKey);
  /**
   * Does nothing when the table has no name column, so callers may call it without checking first.
   */
  public void setResourceName(int row, @Nullable String name) {
    if (myOptionalName != null) {
      myOptionalName.setValue(row, name);
    }
  }
  
}

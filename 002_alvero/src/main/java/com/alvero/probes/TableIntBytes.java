/*
 * Defines a child table of the registry's resource table with one int "Bytes" column next to the
 * foreign key. The constructor creates the table at once, and setBytes writes to that column.
 */
package com.alvero.probes;

public class TableIntBytes extends Table {

  public TableIntBytes(ResourceRegistry resourceRegistry, String tableName, long eventsMask) {
    super(checkedResourceTable(resourceRegistry, tableName), tableName, eventsMask);
    // Builds the table now; myColumn is already set because field initializers run right after the
    // super call.
    super.getIndex();
  }

  // validates the arguments before the superclass constructor runs
  private static Table checkedResourceTable(ResourceRegistry resourceRegistry, String tableName) {
    if (resourceRegistry == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (tableName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");
    return resourceRegistry.getResourceTable();
  }

  public final void setBytes(int rowId, int value) {
    // Non-positive byte counts are not stored.
    myColumn.setValueIfPositive(rowId, value);
  }

  private final IntColumn myColumn = new IntColumn("Bytes");

}

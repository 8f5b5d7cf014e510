package com.alvero.probes;

/**
 * Logical column of the event table
 * <p/>
 * Subclasses provide <tt>setValue(rowNumber, value)</tt> method for assigning values for individual rows
 */
public abstract class Column {
  private final String myName;

  int myTableIndex;
  int myIndex;

  protected Column(String name) {
    myName = name;
  }

  public final String getName() {
    return myName;
  }

  final void assignToTable(int tableIndex, int index) {
    // Zero means unattached, so a table index of zero is treated as never assigned.
    if (myTableIndex != 0) {
      throw new RuntimeException("Cannot add column instance to several tables");
    }
    myTableIndex = tableIndex;
    myIndex = index;
  }

  abstract int getTypeID();

  protected final void checkTable() {
    // Columns get their table index only once attached, so any setValue before that fails here.
    if (myTableIndex == 0) {
      throw new RuntimeException("Column " + myName + " is not attached to a table;"
        + " ensure that (a) column is assigned to a field of Table class"
        + " and (b) you have called Table.createRow() method at least once");
    }
  }
}

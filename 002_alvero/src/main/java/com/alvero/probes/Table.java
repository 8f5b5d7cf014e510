/*
 * Describes an event table with a fixed set of columns and builds it lazily on first use.
 * ensureCreated reads the subclass's Column fields by reflection, puts system columns chosen by
 * the event mask in front of them, registers the table through Callback and then gives each column
 * its table index and position. Every row method triggers that creation first and then passes the
 * table index and a row id to Callback. A table built from a parent table gets a ForeignKeyColumn
 * that links each row to a parent row.
 */
package com.alvero.probes;

import com.alvero.PlatformInfo;
import com.alvero.runtime.Callback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Table {

  /**
   * Each record is closed by some event, and this event has duration
   */
  public static final long LASTING_EVENTS = 0x00000001;

  public static final long RECORD_THREAD = 0x00000020;
  public static final long RECORD_STACK_TRACE = 0x00000080;

  /**
   * Point events record the thread and the stack frame, and lasting events add LASTING_EVENTS, so
   * these masks are 0xA0 and 0xA1.
   */
  public static final long MASK_FOR_POINT_EVENTS = RECORD_THREAD | RECORD_STACK_TRACE;
  public static final long MASK_FOR_LASTING_EVENTS = MASK_FOR_POINT_EVENTS | LASTING_EVENTS;

  public static final int NO_ROW = 0;

  /**
   * Treats NO_ROW and every negative id as "no row", so the row methods below do nothing for them.
   */
  public static boolean shouldIgnoreRow(int row) {
    return row <= NO_ROW;
  }

  final Class myProbeClass;
  private final long myMask;
  private final String myName;
  /**
   * Stays zero until ensureCreated finishes; volatile so the unsynchronized check in ensureCreated
   * sees an index published by another thread.
   */
  private volatile int myIndex;
  protected ForeignKeyColumn myFKColumn;
  protected String myDescription;

  /**
   * The probe class name is passed to Callback when the table is created; with no parent, no
   * foreign key column is made here.
   */
  protected Table(Class probeClass, String tableName, long eventsMask) {
    this(probeClass, null /* parentTable */, tableName, eventsMask);
    if (probeClass == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
  }

  /**
   * Takes the probe class from the parent; a null parent leaves the probe class null, which the
   * private constructor already rejects.
   */
  protected Table(Table parentTable, String tableName, long eventsMask) {
    this(
      parentTable == null ? null : parentTable.myProbeClass,
      parentTable,
      tableName,
      eventsMask);
    if (parentTable == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
  }

  private Table(Class probeClass, Table parentTable, String tableName, long eventsMask) {
    if (probeClass == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (tableName == null)
      throw new IllegalArgumentException("table name must not be null");
    if (tableName.isEmpty())
      throw new IllegalArgumentException("table name must not be an empty string");

    myProbeClass = probeClass;
    if (parentTable != null) {
      myFKColumn = new ForeignKeyColumn(parentTable);
    }
    myMask = eventsMask;
    myName = tableName;
  }

  /**
   * Double-checked locking: only the first caller builds the table, and later callers return as
   * soon as they see a non-zero index.
   */
  private void ensureCreated() {
    if (myIndex != 0)
      return;
    synchronized (this) {
      if (myIndex != 0)
        return;
      Field[] fields = getClass().getDeclaredFields();
      // The extra slot leaves room for the foreign key column made by the parent-table
      // constructor, which is placed first.
      Column[] allColumns = new Column[fields.length + 1];
      int columnCount = 0;
      if (myFKColumn != null)
        allColumns[columnCount++] = myFKColumn;
      for (Field f: fields) {
        // Values are read by reflection from this instance, so subclass field initializers must
        // have run before the first call.
        if (Column.class.isAssignableFrom(f.getType())) {
          CallStatus status = new CallStatus();
          final Column c = (Column) ReflectionUtil.getFieldValue(
            getClass(), this, f.getName() + ':' + ReflectionUtil.getClassSignature(f.getType()), status);
          if (status.failed())
            throw new RuntimeException(status.toString());
          if (c != null) {
            if ((f.getModifiers() & Modifier.STATIC) != 0)
              throw new RuntimeException("column field must not be static: " + f.getName());
            if (!(c instanceof IntColumn) &&
                !(c instanceof LongColumn) &&
                !(c instanceof StringColumn) &&
                !(c instanceof ClassNameColumn) &&
                !(c instanceof ObjectColumn) &&
                !(c instanceof ForeignKeyColumn))
              throw new RuntimeException("unsupported column class: " +
                       c.getClass() +
                       "; " + Column.class.getName() + " must not be subclassed by user");
            // A field of type ForeignKeyColumn becomes the link to the parent, but only when the
            // constructor did not already make one.
            if (c instanceof ForeignKeyColumn) {
              if (myFKColumn != null) {
                throw new RuntimeException("table can have only one column of class " + c.getClass().getName());
              }
              myFKColumn = (ForeignKeyColumn) c;
            }
            allColumns[columnCount++] = c;
          } else {
            // Subclasses override acceptNullColumns to allow unset column fields, which are then
            // left out of the table.
            if (!acceptNullColumns()) {
              throw new RuntimeException("field must not be null: " + f.getName());
            }
          }
        }
      }
      Column[] columns = new Column[columnCount];
      System.arraycopy(allColumns, 0, columns, 0, columnCount);
      ColumnNameArrayList names = new ColumnNameArrayList();
      StringBuilder encodedNamesAndTypes = new StringBuilder();
      boolean lastingEvents = checkBit(myMask, LASTING_EVENTS);
      // System columns come first in a fixed order: start uptime, then end uptime and exception
      // text for lasting events, then thread, then frame.
      addColumn(PlatformInfo.uptimeNsKey, PlatformInfo.columnTypeLong, names, encodedNamesAndTypes);
      if (lastingEvents) {
        addColumn(PlatformInfo.uptimeNsEndKey, PlatformInfo.columnTypeLong, names, encodedNamesAndTypes);
        addColumn(PlatformInfo.exceptionStrKey, PlatformInfo.columnTypeString, names, encodedNamesAndTypes);
      }
      if (checkBit(myMask, RECORD_THREAD))
        addColumn(PlatformInfo.threadKey, PlatformInfo.columnTypeInt, names, encodedNamesAndTypes);
      if (checkBit(myMask, RECORD_STACK_TRACE)) {
        addColumn(PlatformInfo.frameKey, PlatformInfo.columnTypeInt, names, encodedNamesAndTypes);
      }
      // User columns are numbered after the system ones; with mask LASTING_EVENTS | RECORD_THREAD
      // there are 4 system columns, so the first user column gets position 4.
      final int systemColumnCount = names.getSize();
      for (Column c : columns) {
        addColumn(c.getName(), c.getTypeID(), names, encodedNamesAndTypes);
      }
      // The spec is the table name, the column count, then a name line and a type line for each
      // column, every line ending in a newline.
      StringBuilder tableSpec = new StringBuilder();
      tableSpec.append(myName);
      tableSpec.append('\n');
      tableSpec.append(names.getSize());
      tableSpec.append('\n');
      tableSpec.append(encodedNamesAndTypes.toString());
      // Callback returns -1 when creation fails; the exception leaves myIndex at 0, so a later
      // call tries again.
      int index = Callback.createEventTable(myProbeClass.getName(), tableSpec.toString());
      if (index == -1)
        throw new RuntimeException("table creation failed");
      for (int i = 0; i < columns.length; ++i) {
        columns[i].assignToTable(index, i + systemColumnCount);
      }
      if (myDescription != null)
        Callback.setProperty(PlatformInfo.eventTableDescriptionPrefix + index, myDescription);
      // Set last, so other threads see a non-zero index only after the columns and the description
      // are assigned.
      myIndex = index;
    }
  }

  protected boolean acceptNullColumns() {
    return false;
  }

  public final int createRow() {
    ensureCreated();
    return Callback.createEventTableRow(myIndex);
  }

  /**
   * ensureCreated runs first because a ForeignKeyColumn declared as a field is only found there.
   * An ignored parent row gives NO_ROW and creates no row.
   */
  public final int createRow(int parentRowId) {
    ensureCreated();
    if (myFKColumn == null) {
      throw new RuntimeException("cannot call createRow(int) for a table without " + ForeignKeyColumn.class.getName() + " column");
    }
    if (shouldIgnoreRow(parentRowId))
      return NO_ROW;
    int row = createRow();
    myFKColumn.setValue(row, parentRowId);
    return row;
  }

  public final void closeRow(int row, Throwable exception) {
    if (shouldIgnoreRow(row))
      return;
    String exceptionStr;
    if (exception == null) {
      exceptionStr = null;
    } else {
      // The text is the class name, ": " and the message, e.g. "java.io.IOException: disk full"; a
      // null message appears as "null".
      exceptionStr = exception.getClass().getName() + ": " + exception.getMessage();
    }
    ensureCreated();
    Callback.closeEventTableRow(myIndex, row, false, exceptionStr);
  }

  public final boolean closeRow(int row) {
    closeRow(row, null);
    return true;
  }

  /**
   * Same as closeRow(int, Throwable), except that it passes true instead of false to
   * Callback.closeEventTableRow.
   */
  public final void setEventTableRowException(int row, Throwable exception) {
    if (shouldIgnoreRow(row))
      return;
    String exceptionStr;
    if (exception == null) {
      exceptionStr = null;
    } else {
      exceptionStr = exception.getClass().getName() + ": " + exception.getMessage();
    }
    ensureCreated();
    Callback.closeEventTableRow(myIndex, row, true, exceptionStr);
  }

  public final void setMinimumRecordedLastingEventTime(int ms) {
    ensureCreated();
    Callback.setMinimumRecordedLastingEventTime(myIndex, ms);
  }

  /**
   * Keeps the duplicate-name check and the spec in step: each column adds its name to names and
   * "name\ntype\n" to the spec.
   */
  private static void addColumn(String name, int type, ColumnNameArrayList names, StringBuilder encodedNamesAndTypes) {
    names.add(name);
    encodedNamesAndTypes.append(name);
    encodedNamesAndTypes.append('\n');
    encodedNamesAndTypes.append(type);
    encodedNamesAndTypes.append('\n');
  }

  private static boolean checkBit(long value, long bit) {
    return (value & bit) != 0;
  }

  final int getIndex() {
    ensureCreated();
    return myIndex;
  }

  public void deleteRow(int rowId) {
    if (shouldIgnoreRow(rowId))
      return;
    ensureCreated();
    Callback.deleteEventTableRow(myIndex, rowId);
  }

  /**
   * Fixed list of 128 slots used only to reject duplicate or excess column names while a table is
   * built; system names count too, so a user column may not reuse one.
   */
  private static final class ColumnNameArrayList {
    private final String[] myArray = new String[128];
    private int mySize;

    public ColumnNameArrayList() {
    }

    public void add(String name) {
      for (int i = 0; i < mySize; ++i) {
        if (name.equals(myArray[i]))
          throw new RuntimeException("column with this name already exists: " + name);
      }
      if (mySize == myArray.length)
        throw new RuntimeException("too many columns");
      myArray[mySize++] = name;
    }

    public int getSize() {
      return mySize;
    }
  }

}

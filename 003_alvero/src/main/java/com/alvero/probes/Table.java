/*
 * Describes one event table whose columns are the Column fields of the concrete subclass, and
 * registers it with Callback lazily on first use. ensureCreated scans those fields by reflection,
 * puts system columns chosen by the mask bits in front, sends a text description to
 * Callback.createEventTable and assigns each user column its table and position. Row operations
 * then pass the resulting index to Callback, and row numbers at or below NO_ROW are treated as
 * absent. A table built with a parent table gets a foreign key column pointing at the parent's
 * rows.
 */
package com.alvero.probes;

import com.alvero.AgentSettings;
import com.alvero.runtime.Callback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A subclass of this class together with its Columns maps to one event table.
 */
public class Table {
    private final String myName;
    protected String myDescription;

    private volatile int myIndex;
    protected ForeignKeyColumn myFKColumn;
    private final long myMask;
    final Class<?> myProbeClass;

    /**
     * Bit 0 adds end-time and exception columns, and bits 5 and 7 add thread and frame columns;
     * MASK_FOR_LASTING_EVENTS is 1|32|128 = 161.
     */
    public static final long LASTING_EVENTS = 1 << 0;
    public static final long RECORD_THREAD = 1 << 5;
    public static final long RECORD_STACK_TRACE = 1 << 7;
    public static final long MASK_FOR_POINT_EVENTS = RECORD_THREAD | RECORD_STACK_TRACE;
    public static final long MASK_FOR_LASTING_EVENTS = LASTING_EVENTS | MASK_FOR_POINT_EVENTS;

    public static final int NO_ROW = 0;

    /**
     * Zero or negative row numbers mean no row, so row methods here and in the columns return
     * early for them.
     */
    public static boolean shouldIgnoreRow(int row) {
        return row <= NO_ROW;
    }

    /**
     * Creates a root table, not associated with any resource tables
     */
    protected Table(Class<?> probeClass, String name, long mask) {
        this(probeClass, null, name, mask);
        if (probeClass == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
    }

    /**
     * Creates a table associated with a resource table
     */
    protected Table(Table parentTable, String name, long mask) {
        this(parentTable == null ? null : parentTable.myProbeClass, parentTable, name, mask);
        if (parentTable == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
    }

    private Table(Class<?> probeClass, Table parentTable, String name, long mask) {
        if (probeClass == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (name == null) throw new IllegalArgumentException("table name must not be null");
        if (name.isEmpty()) throw new IllegalArgumentException("table name must not be an empty string");
        myProbeClass = probeClass;
        if (parentTable != null) {
            myFKColumn = new ForeignKeyColumn(parentTable);
        }
        myMask = mask;
        myName = name;
    }

    /**
     * Collects the column names of one table, rejecting a repeated name and allowing at most 128
     * names.
     */
    private static final class ColumnNameArrayList {
        private final String[] myArray;
        private int mySize;

        public ColumnNameArrayList() {
            myArray = new String[128];
        }

        public void add(String str) {
            for (int i = 0; i < mySize; i++) {
                if (str.equals(myArray[i])) {
                    throw new RuntimeException("column with this name already exists: " + str);
                }
            }
            if (mySize == myArray.length) {
                throw new RuntimeException("too many columns");
            }
            myArray[mySize++] = str;
        }

        public int getSize() {
            return mySize;
        }
    }

    /**
     * Double-checked lazy registration. myIndex is volatile and stays 0 until the table exists, so
     * after creation the fast path never takes the lock.
     */
    private void ensureCreated() {
        if (myIndex != 0) {
            return;
        }
        synchronized (this) {
            if (myIndex != 0) {
                return;
            }
            // Only fields declared by the concrete class are scanned, so the inherited myFKColumn
            // is added first by hand; the array has one extra slot for it.
            final Field[] fields = getClass().getDeclaredFields();
            final Column[] allColumns = new Column[fields.length + 1];
            int columnIndex = 0;
            if (myFKColumn != null) {
                allColumns[columnIndex++] = myFKColumn;
            }

            for (Field field : fields) {
                if (!Column.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                final Column column;
                try {
                    column = (Column) Callback.getFieldObjectValue(this.getClass(), this, field);
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
                // A null column field is an error unless the subclass accepts null columns.
                if (column == null) {
                    if (acceptNullColumns()) {
                        continue;
                    }
                    throw new RuntimeException("field must not be null: " + field.getName());
                }
                if ((field.getModifiers() & Modifier.STATIC) != 0) {
                    throw new RuntimeException("column field must not be static: " + field.getName());
                }
                if (!(column instanceof IntColumn) && !(column instanceof LongColumn) && !(column instanceof StringColumn) && !(column instanceof ClassNameColumn) && !(column instanceof ObjectColumn) && !(column instanceof ForeignKeyColumn)) {
                    throw new RuntimeException("unsupported column class: " + column.getClass() + "; " + Column.class.getName() + " must not be subclassed by user");
                }
                // A foreign key column may come from the constructor or from one field, but not
                // from both.
                if (column instanceof ForeignKeyColumn) {
                    if (myFKColumn != null) {
                        throw new RuntimeException("table can have only one column of class " + column.getClass().getName());
                    }
                    myFKColumn = (ForeignKeyColumn) column;
                }
                allColumns[columnIndex++] = column;
            }

            final Column[] columns = new Column[columnIndex];
            System.arraycopy(allColumns, 0, columns, 0, columnIndex);

            ColumnNameArrayList columnNames = new ColumnNameArrayList();
            StringBuilder columnInfo = new StringBuilder();
            // System columns precede user columns. With mask 161 they are uptime, end uptime,
            // exception, thread and frame, so the first user column gets index 5.
            boolean lastingEvents = checkBit(myMask, LASTING_EVENTS);
            addColumn(AgentSettings.UPTIME_NS_COLUMN, AgentSettings.COLUMN_TYPE_LONG, columnNames, columnInfo);
            if (lastingEvents) {
                addColumn(AgentSettings.UPTIME_END_NS_COLUMN, AgentSettings.COLUMN_TYPE_LONG, columnNames, columnInfo);
                addColumn(AgentSettings.EXCEPTION_STR_COLUMN, AgentSettings.COLUMN_TYPE_STRING, columnNames, columnInfo);
            }
            if (checkBit(myMask, RECORD_THREAD)) {
                addColumn(AgentSettings.THREAD_COLUMN, AgentSettings.COLUMN_TYPE_INT, columnNames, columnInfo);
            }
            if (checkBit(myMask, RECORD_STACK_TRACE)) {
                addColumn(AgentSettings.FRAME_COLUMN, AgentSettings.COLUMN_TYPE_INT, columnNames, columnInfo);
            }

            int firstUserColumnIndex = columnNames.getSize();

            for (Column column : columns) {
                addColumn(column.getName(), column.getTypeID(), columnNames, columnInfo);
            }
            // The description is the table name, the total column count, and then a name line and
            // a type line for each column.
            StringBuilder tableDescriptionBuilder = new StringBuilder();
            tableDescriptionBuilder.append(myName);
            tableDescriptionBuilder.append('\n');
            tableDescriptionBuilder.append(columnNames.getSize());
            tableDescriptionBuilder.append('\n');
            tableDescriptionBuilder.append(columnInfo.toString());

            final int tableIndex = Callback.createEventTable(myProbeClass.getName(), tableDescriptionBuilder.toString());
            if (tableIndex == -1) {
                throw new RuntimeException("table creation failed");
            }

            for (int i = 0; i < columns.length; i++) {
                columns[i].assignToTable(tableIndex, firstUserColumnIndex + i);
            }
            // myIndex is set only after every column is assigned, so a thread on the unlocked fast
            // path never sees a table whose columns lack an index.
            myIndex = tableIndex;

            if (myDescription != null) {
                Callback.setProperty(AgentSettings.EVENT_TABLE_DESCRIPTION_PREFIX + tableIndex, myDescription);
            }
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
     * Returns NO_ROW without creating a row when the parent row is absent; otherwise the new row's
     * foreign key points at parentRow.
     */
    public final int createRow(int parentRow) {
        ensureCreated();
        if (myFKColumn == null) throw new RuntimeException("cannot call createRow(int) for a table without " + ForeignKeyColumn.class.getName() + " column");

        if (shouldIgnoreRow(parentRow)) return NO_ROW;

        final int result = createRow();
        myFKColumn.setValue(result, parentRow);
        return result;
    }

    /**
     * Always returns true after closing with no exception.
     */
    public final boolean closeRow(int row) {
        closeRow(row, null);
        return true;
    }

    public final void closeRow(int row, Throwable throwable) {
        if (shouldIgnoreRow(row)) return;
        String exceptionString = null;
        if (throwable != null) {
            // The exception is stored as class name plus message, for example
            // "java.io.IOException: closed".
            exceptionString = throwable.getClass().getName() + ": " + throwable.getMessage();
        }
        ensureCreated();
        Callback.closeEventTableRow(myIndex, row, exceptionString);
    }

    public final void setMinimumRecordedLastingEventTime(int ms) {
        ensureCreated();
        Callback.setMinimumRecordedLastingEventTime(myIndex, ms);
    }

    private static void addColumn(String name, int type, ColumnNameArrayList columnNames, StringBuilder columnInfo) {
        columnNames.add(name);
        columnInfo.append(name);
        columnInfo.append('\n');
        columnInfo.append(type);
        columnInfo.append('\n');
    }

    private static boolean checkBit(long value, long mask) {
        return (value & mask) != 0;
    }

    final int getIndex() {
        ensureCreated();
        return myIndex;
    }

    public void deleteRow(int row) {
        if (shouldIgnoreRow(row)) return;
        ensureCreated();
        Callback.deleteEventTableRow(myIndex, row);
    }
}

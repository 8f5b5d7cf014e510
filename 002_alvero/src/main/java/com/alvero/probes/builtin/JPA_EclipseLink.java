/*
 * Records EclipseLink JPA calls in one table with Method and Detail columns, pairing each onEnter
 * row number with an onExit that fills that row. A per-thread call level suppresses nested rows.
 * Most nested classes raise the level on entry and lower it on exit. other opens no row while any
 * counted call is running, and Query opens one only when it is the outermost counted call. Query
 * details join the query name and its JPQL text, both read by reflection.
 */
package com.alvero.probes.builtin;

import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.StringColumn;
import com.alvero.probes.Table;

public class JPA_EclipseLink {
    public static final String TABLE_NAME = "JPA/" + "EclipseLink";
    
    /**
     * Created once at class initialization and shared by every nested class.
     */
    private static final RequestTable TABLE = new RequestTable(TABLE_NAME);
    
    /**
     * Keeps one counter per thread in a one-element array, so the helpers below change it in place
     * without calling set.
     */
    private static final ThreadLocal ourCallLevelCount = new ThreadLocal() {
        protected int[] initialValue() {
            return new int[1];
        }
    };
    
    /**
     * Reads the queryName field and the databaseQuery field, then calls getJPQLString on the
     * latter when present, and either part may be null. For example, name "byId" with no inner
     * query gives "byId". When both are missing the result is null, and the caller falls back to
     * the class name.
     */
    private static String getQueryDetail(Object query) {
        if (query == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        
        String queryName = (String) ReflectionUtil.getFieldValue(query, "queryName:Ljava/lang/String;");
        
        String jpql = null;
        
        Object realQuery = ReflectionUtil.getFieldValue(query, "databaseQuery:Lorg/eclipse/persistence/queries/DatabaseQuery;");
        
        if (realQuery != null) {
            jpql = ReflectionUtil.callMethod0String(realQuery, "getJPQLString");
        }
        
        return composeString(queryName, " = ", jpql);
    }
    
    static int enter() {
        return TABLE.createRow();
    }
    
    /**
     * Closes the row with the exception first, then writes the method and detail into that same
     * row.
     */
    static void exit(int row, String method, String detail, Throwable exception) {
        TABLE.closeRow(row, exception);
        TABLE.myMethod.setValue(row, method);
        TABLE.myDetail.setValue(row, detail);
    }
    
    /**
     * Keeps the non-null parts and adds the separator only when both are present. ("a", " = ",
     * "b") gives "a = b", ("a", " = ", null) gives "a", and two nulls give null.
     */
    private static String composeString(String part1, String separator, String part3) {
        if (part1 == null && part3 == null) {
            return null;
        }
        String part2 = (part1 != null && part3 != null) ? separator : "";
        part1 = (part1 != null) ? part1 : "";
        part3 = (part3 != null) ? part3 : "";
        return part1 + part2 + part3;
    }
    
    private static void decCallLevel() {
        ((int[]) ourCallLevelCount.get())[0]--;
    }
    
    private static void incCallLevel() {
        ((int[]) ourCallLevelCount.get())[0]++;
    }
    
    private static int getCallLevel() {
        return ((int[]) ourCallLevelCount.get())[0];
    }
    
    public static final class createEMF {
        public static int onEnter() {
            JPA_EclipseLink.incCallLevel();
            return JPA_EclipseLink.enter();
        }
        
        public static void onExit(
            int row,
            Object retVal,
            String detail,
            Throwable exception)
        {
            // Decrements before the ignore check, so the level returns to its earlier value even
            // when the row is skipped.
            JPA_EclipseLink.decCallLevel();
            
            if (Table.shouldIgnoreRow(row)) {
                return;
            }
            
            // A null result adds a marker, so detail "unit" with no factory gives "unit (result:
            // null)".
            JPA_EclipseLink.exit(row, "createEntityManagerFactory", detail + (retVal != null ? "" : " (result: null)"), exception);
        }
    }
    
    public static final class CreateEM {
        public static int onEnter() {
            JPA_EclipseLink.incCallLevel();
            return JPA_EclipseLink.enter();
        }
        
        public static void onExit(int row, Object retVal, Throwable exception) {
            JPA_EclipseLink.decCallLevel();
            if (retVal != null) {
                JPA_EclipseLink.exit(row, "createEntityManager", null, exception);
            } else {
                JPA_EclipseLink.exit(row, "createEntityManager", "result: null", exception);
            }
        }
    }
    
    public static final class closeEMF {
        public static int onEnter() {
            JPA_EclipseLink.incCallLevel();
            return JPA_EclipseLink.enter();
        }
        
        public static void onExit(int row, Throwable exception) {
            JPA_EclipseLink.decCallLevel();
            JPA_EclipseLink.exit(row, "EntityManagerFactory.close", null, exception);
        }
    }
    
    public static final class Commit {
        public static int onEnter() {
            JPA_EclipseLink.incCallLevel();
            return JPA_EclipseLink.enter();
        }
        
        public static void onExit(int row, String method, Throwable exception) {
            JPA_EclipseLink.decCallLevel();
            JPA_EclipseLink.exit(row, method, null, exception);
        }
    }
    
    public static final class other {
        public static int onEnter() {
            // Reads the level without changing it. Inside any counted call, such as an EMMethod or
            // Commit, it returns 0 instead of creating a row, and onExit leaves the counter
            // untouched.
            if (JPA_EclipseLink.getCallLevel() > 0) {
                return 0;
            } else {
                return JPA_EclipseLink.enter();
            }
        }
        
        public static void onExit(int row, String method, Throwable exception) {
            JPA_EclipseLink.exit(row, method, null, exception);
        }
    }
    
    public static final class Query {
        public static int onEnter() {
            // Incrementing before the check means a top-level query sees 1 and gets a row. A query
            // started inside any other counted call, including another query, sees 2 or more and
            // gets 0.
            JPA_EclipseLink.incCallLevel();
            if (JPA_EclipseLink.getCallLevel() > 1) {
                return 0;
            } else {
                return JPA_EclipseLink.enter();
            }
        }
        
        public static void onExit(
            int row,
            Object _this,
            String method,
            Throwable exception)
        {
            JPA_EclipseLink.decCallLevel();
            
            if (Table.shouldIgnoreRow(row)) {
                return;
            }
            
            // getQueryDetail throws on null, so _this must be non-null unless the row is ignored.
            String detail = JPA_EclipseLink.getQueryDetail(_this);
            JPA_EclipseLink.exit(row, method, detail != null ? detail : _this.getClass().getName(), exception);
        }
    }
    
    public static final class EMMethod {
        public static int onEnter() {
            JPA_EclipseLink.incCallLevel();
            return JPA_EclipseLink.enter();
        }
        
        public static void onExit(
            int row,
            Object _this,
            String method,
            Throwable exception)
        {
            JPA_EclipseLink.decCallLevel();
            
            if (Table.shouldIgnoreRow(row)) {
                return;
            }
            
            String entityClassName = null;
            
            if (_this != null) {
                // A Class argument is named directly and any other object by its runtime class. A
                // null _this leaves Detail null.
                Class entityClass = (_this instanceof Class) ? (Class) _this : _this.getClass();
                entityClassName = entityClass.getName();
            }
            
            JPA_EclipseLink.exit(row, method, entityClassName, exception);
        }
    }
    
    private static final class RequestTable extends Table {
        private final StringColumn myMethod = new StringColumn("Method");
        private final StringColumn myDetail = new StringColumn("Detail");
        
        public RequestTable(String name) {
            super(JPA_EclipseLink.class, name, Table.MASK_FOR_LASTING_EVENTS);
            // Java runs super(...) first, so the superclass receives the name before this check.
            if (name == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }
    }
}

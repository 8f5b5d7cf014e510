/*
 * Records DataNucleus JPA calls as rows of one table with Method and Detail columns. Each nested
 * class pairs an onEnter, which opens a row through enter and returns its number, with an onExit
 * that takes that number and fills the row through exit with a method name, a detail and any
 * exception. The detail comes from the returned value, the entity class, or, for queries, from
 * fields read by reflection in getQueryDetail.
 */
package com.alvero.probes.builtin;

import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.StringColumn;
import com.alvero.probes.Table;

public class JPA_DataNucleus {
    public static final String TABLE_NAME = "JPA/" + "DataNucleus";
    
    /**
     * Built once when the class initializes, and every nested class writes into this single table.
     */
    private static final RequestTable TABLE = new RequestTable(TABLE_NAME);
    
    /**
     * Reads the inner object from the field named query. If its class is exactly JPQLQuery, its
     * toString is the detail; for any other class the String field inputSQL is read. Returns null
     * when the inner field is null, and the caller then uses the class name instead. Throws on a
     * null argument.
     */
    private static String getQueryDetail(Object query) {
        if (query == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        
        Object realQuery = ReflectionUtil.getFieldValue(query, "query:Lorg/datanucleus/store/query/Query;");
        
        if (realQuery == null) {
            return null;
        } else {
            if (realQuery.getClass().getName().equals("org.datanucleus.store.rdbms.query.JPQLQuery")) {
                return realQuery.toString();
            } else {
                return (String) (ReflectionUtil.getFieldValue(realQuery, "inputSQL:Ljava/lang/String;"));
            }
        }
    }
    
    static int enter() {
        return TABLE.createRow();
    }
    
    /**
     * The row is closed with the exception first, and then the method and detail are written into
     * the same row number.
     */
    static void exit(int row, String method, String detail, Throwable exception) {
        TABLE.closeRow(row, exception);
        TABLE.myMethod.setValue(row, method);
        TABLE.myDetail.setValue(row, detail);
    }
    
    public static final class createEMF {
        public static int onEnter() {
            return JPA_DataNucleus.enter();
        }
        
        public static void onExit(
            int row,
            Object retVal,
            String detail,
            Throwable exception)
        {
            if (Table.shouldIgnoreRow(row)) {
                return;
            }
            
            // A null result adds a marker, so detail "unit" with no factory gives "unit (result:
            // null)". A null detail is concatenated as the text null.
            JPA_DataNucleus.exit(row, "createEntityManagerFactory", detail + (retVal != null ? "" : " (result: null)"), exception);
        }
    }
    
    public static final class CreateEM {
        public static int onEnter() {
            return JPA_DataNucleus.enter();
        }
        
        public static void onExit(int row, Object retVal, Throwable exception) {
            // A returned manager leaves Detail null, while a null return writes "result: null".
            if (retVal != null) {
                JPA_DataNucleus.exit(row, "createEntityManager", null, exception);
            } else {
                JPA_DataNucleus.exit(row, "createEntityManager", "result: null", exception);
            }
        }
    }
    
    public static final class closeEMF {
        public static int onEnter() {
            return JPA_DataNucleus.enter();
        }
        
        public static void onExit(int row, Throwable exception) {
            JPA_DataNucleus.exit(row, "EntityManagerFactory.close", null, exception);
        }
    }
    
    public static final class Commit {
        public static int onEnter() {
            return JPA_DataNucleus.enter();
        }
        
        public static void onExit(int row, String method, Throwable exception) {
            JPA_DataNucleus.exit(row, method, null, exception);
        }
    }
    
    public static final class other {
        public static int onEnter() {
            return JPA_DataNucleus.enter();
        }
        
        public static void onExit(int row, String method, Throwable exception) {
            JPA_DataNucleus.exit(row, method, null, exception);
        }
    }
    
    public static final class Query {
        public static int onEnter() {
            return JPA_DataNucleus.enter();
        }
        
        public static void onExit(
            int row,
            Object _this,
            String method,
            Throwable exception)
        {
            if (Table.shouldIgnoreRow(row)) {
                return;
            }
            // getQueryDetail throws on null, so _this must be non-null whenever the row is not
            // ignored. When no query text is found, the runtime class name of _this becomes the
            // detail.
            String detail = JPA_DataNucleus.getQueryDetail(_this);
            JPA_DataNucleus.exit(row, method, detail != null ? detail : _this.getClass().getName(), exception);
        }
    }
    
    public static final class EMMethod {
        public static int onEnter() {
            return JPA_DataNucleus.enter();
        }
        
        public static void onExit(
            int row,
            Object _this,
            String method,
            Throwable exception)
        {
            if (Table.shouldIgnoreRow(row)) {
                return;
            }
            
            String entityClassName = null;
            
            if (_this != null) {
                // A Class argument is named directly and any other object by its runtime class, so
                // String.class and a String instance both give java.lang.String. A null _this
                // leaves Detail null.
                Class entityClass = (_this instanceof Class) ? (Class) _this : _this.getClass();
                entityClassName = entityClass.getName();
            }
            
            JPA_DataNucleus.exit(row, method, entityClassName, exception);
        }
    }
    
    private static final class RequestTable extends Table {
        private final StringColumn myMethod = new StringColumn("Method");
        private final StringColumn myDetail = new StringColumn("Detail");
        
        public RequestTable(String name) {
            super(JPA_DataNucleus.class, name, Table.MASK_FOR_LASTING_EVENTS);
            // Java runs super(...) first, so the superclass receives the name before this null
            // check.
            if (name == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }
    }
}

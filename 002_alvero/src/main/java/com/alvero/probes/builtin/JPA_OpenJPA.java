/*
 * Records OpenJPA JPA calls as rows of one table with Method and Detail columns. Each nested class
 * opens a row in onEnter through enter and returns its number. onExit fills that row through exit
 * with a method name, a detail and any exception. Query rows use the text from the query object's
 * getQueryString and fall back to its class name.
 */
package com.alvero.probes.builtin;

import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.StringColumn;
import com.alvero.probes.Table;

public class JPA_OpenJPA {
    public static final String TABLE_NAME = "JPA/" + "OpenJPA";
    
    /**
     * Created once at class initialization, and shared by every nested class.
     */
    private static final RequestTable TABLE = new RequestTable(TABLE_NAME);
    
    /**
     * Calls the no-argument getQueryString through ReflectionUtil. A null result makes the caller
     * fall back to the class name. Throws on a null query.
     */
    private static String getQueryDetail(Object query) {
        if (query == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        
        return ReflectionUtil.callMethod0String(query, "getQueryString");
    }
    
    static int enter() {
        return TABLE.createRow();
    }
    
    /**
     * closeRow receives the exception before the Method and Detail values are written into the
     * same row.
     */
    static void exit(int row, String method, String detail, Throwable exception) {
        TABLE.closeRow(row, exception);
        TABLE.myMethod.setValue(row, method);
        TABLE.myDetail.setValue(row, detail);
    }
    
    public static final class createEMF {
        public static int onEnter() {
            return JPA_OpenJPA.enter();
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
            // null)".
            JPA_OpenJPA.exit(row, "createEntityManagerFactory", detail + (retVal != null ? "" : " (result: null)"), exception);
        }
    }
    
    public static final class CreateEM {
        public static int onEnter() {
            return JPA_OpenJPA.enter();
        }
        
        public static void onExit(int row, Object retVal, Throwable exception) {
            // A returned manager leaves Detail null, while a null return writes "result: null".
            if (retVal != null) {
                JPA_OpenJPA.exit(row, "createEntityManager", null, exception);
            } else {
                JPA_OpenJPA.exit(row, "createEntityManager", "result: null", exception);
            }
        }
    }
    
    public static final class closeEMF {
        public static int onEnter() {
            return JPA_OpenJPA.enter();
        }
        
        public static void onExit(int row, Throwable exception) {
            JPA_OpenJPA.exit(row, "EntityManagerFactory.close", null, exception);
        }
    }
    
    public static final class Commit {
        public static int onEnter() {
            return JPA_OpenJPA.enter();
        }
        
        public static void onExit(int row, String method, Throwable exception) {
            JPA_OpenJPA.exit(row, method, null, exception);
        }
    }
    
    public static final class other {
        public static int onEnter() {
            return JPA_OpenJPA.enter();
        }
        
        public static void onExit(int row, String method, Throwable exception) {
            JPA_OpenJPA.exit(row, method, null, exception);
        }
    }
    
    public static final class Query {
        public static int onEnter() {
            return JPA_OpenJPA.enter();
        }
        
        public static void onExit(
            int row,
            Object _this,
            String method,
            Throwable exception)
        {
            // Checked before getQueryDetail, so ignored rows skip the reflective call, and a null
            // _this is only reached when the row is kept.
            if (Table.shouldIgnoreRow(row)) {
                return;
            }
            String detail = JPA_OpenJPA.getQueryDetail(_this);
            
            JPA_OpenJPA.exit(row, method, detail != null ? detail : _this.getClass().getName(), exception);
        }
    }
    
    public static final class EMMethod {
        public static int onEnter() {
            return JPA_OpenJPA.enter();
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
                // String.class and a String instance both give java.lang.String.
                Class entityClass = (_this instanceof Class) ? (Class) _this : _this.getClass();
                entityClassName = entityClass.getName();
            }
            
            JPA_OpenJPA.exit(row, method, entityClassName, exception);
        }
    }
    
    private static final class RequestTable extends Table {
        private final StringColumn myMethod = new StringColumn("Method");
        private final StringColumn myDetail = new StringColumn("Detail");
        
        public RequestTable(String name) {
            super(JPA_OpenJPA.class, name, Table.MASK_FOR_LASTING_EVENTS);
            // Java runs super(...) first, so the superclass receives the name before this check.
            if (name == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }
    }
}

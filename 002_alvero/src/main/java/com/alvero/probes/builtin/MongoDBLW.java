/*
 * Feeds a single MethodCallCounter, ourRequests, with each request's wall time and a descriptor of
 * the form type, space, namespace. A per-thread flag links the two paths. The collection classes
 * set it in onEnter, exitTopCall clears it before recording, and exitOperation reads it to decide
 * whether to record at all. Descriptors are wrapped in LazyDescriptorProvider objects, so the
 * operation type is resolved at once but the namespace is looked up only when getDetail calls get.
 */
package com.alvero.probes.builtin;

import com.alvero.probes.MethodCallCounter;
import com.alvero.probes.ReflectionUtil;

import java.util.List;

/**
 * Counts MongoDB requests with their wall time. Collection calls (insert, update, delete, replace,
 * bulk write) are reported by exitTopCall. The lower-level read and write operations are reported
 * by exitOperation only when no such call is in progress on the thread.
 */
public final class MongoDBLW {
    /**
     * Per-thread flag in a one-element array, set by enterTopCall and cleared by exitTopCall.
     */
    private static final ThreadLocal ourInsideTopCall = new ThreadLocal() {
        // Each thread starts with false. The array is then modified in place, so set is never
        // needed.
        protected boolean[] initialValue() {
            return new boolean[1];
        }
    };
    
    private static void enterTopCall() {
        ((boolean[]) ourInsideTopCall.get())[0] = true;
    }
    
    /**
     * Clears the flag before recording, so operations run after this call are counted again. The
     * collection and name are captured by the provider, and for an insert the detail becomes
     * "insert", a space and the collection's namespace.
     */
    private static void exitTopCall(final Object collection, final String name, long wallTime) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        
        ((boolean[]) ourInsideTopCall.get())[0] = false;
        
        ourRequests.update(wallTime, new LazyDescriptorProvider() {
            
            public String get() {
                String namespace = MongoDB.getNamespaceFromCollection(collection);
                return name + " " + namespace;
            }
        });
    }
    
    private static void exitOperation(
        final Object operation,
        boolean isWrite,
        long wallTime)
    {
        // A null operation records nothing.
        if (operation == null) {
            return;
        }
        
        // Declared final and assigned exactly once on every branch below, so the anonymous
        // provider can capture it.
        final String operationType;
        
        // While a collection call is running on this thread, that call's exitTopCall records the
        // request, so the inner operation is not recorded here.
        if (((boolean[]) ourInsideTopCall.get())[0]) {
            return;
        }
        
        String operationClass = operation.getClass().getName();
        
        if (isWrite) {
            // Mixed bulk writes are named by their contents. Exactly one request uses that
            // request's mapped type or class name, and any other count, including zero, gives
            // "bulkWrite". A null list gives "(other write)".
            if (operationClass.endsWith("MixedBulkWriteOperation")) {
                List writeRequests = (List) ReflectionUtil.callMethod0(operation, "getWriteRequests:()Ljava/util/List;");
                if (writeRequests != null) {
                    if (writeRequests.size() == 1) {
                        String writeRequestClass = writeRequests.get(0).getClass().getName();
                        String mappedType = (String) MongoDB.ourWriteRequestToType.get(writeRequestClass);
                        operationType = mappedType != null ? mappedType : writeRequestClass;
                    } else {
                        operationType = "bulkWrite";
                    }
                } else {
                    operationType = "(other write)";
                }
            } else {
                // Unmapped classes fall back to the full class name, so an unknown operation still
                // gets its own descriptor.
                String mappedType = (String) MongoDB.ourWriteOperation2Type.get(operationClass);
                operationType = mappedType != null ? mappedType : operationClass;
            }
        } else {
            String mappedType = (String) MongoDB.ourReadOperation2Type.get(operationClass);
            operationType = mappedType != null ? mappedType : operationClass;
        }
        ourRequests.update(wallTime, new LazyDescriptorProvider() {
            
            public String get() {
                String namespace = MongoDB.getNamespaceFromOperation(operation);
                return operationType + " " + namespace;
            }
        });
    }
    
    /**
     * getDetail expects each context to be a LazyDescriptorProvider. Null throws, and any other
     * type fails the cast.
     */
    public static final MethodCallCounter ourRequests =
        new MethodCallCounter("MongoDB Requests") {
            public String getDetail(Object context) {
                if (context == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                return ((LazyDescriptorProvider) context).get();
            }
        };
    
    public static final class Insert {
        public static void onEnter() {
            enterTopCall();
        }
        
        public static void onExit(Object collection, long wallTime) {
            if (collection == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            exitTopCall(collection, "insert", wallTime);
        }
    }
    
    public static final class Update {
        public static void onEnter() {
            enterTopCall();
        }
        
        public static void onExit(Object collection, long wallTime) {
            if (collection == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            exitTopCall(collection, "update", wallTime);
        }
    }
    
    public static final class Delete {
        public static void onEnter() {
            enterTopCall();
        }
        
        public static void onExit(Object collection, long wallTime) {
            if (collection == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            exitTopCall(collection, "delete", wallTime);
        }
    }
    
    public static final class ExecuteReadOperation {
        /**
         * Passes isWrite false, so only MongoDB.ourReadOperation2Type is consulted for the type.
         */
        public static void onReturn(Object operation, long wallTime) {
            exitOperation(operation, false, wallTime);
        }
    }
    
    public static final class ExecuteWriteOperation {
        /**
         * Passes isWrite true, which enables the mixed bulk write handling and the write mapping
         * table.
         */
        public static void onReturn(Object operation, long wallTime) {
            exitOperation(operation, true, wallTime);
        }
    }
    
    public static final class Bulk {
        public static void onEnter() {
            enterTopCall();
        }
        
        public static void onExit(Object collection, long wallTime) {
            if (collection == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            exitTopCall(collection, "bulkWrite", wallTime);
        }
    }
    
    public static final class Replace {
        public static void onEnter() {
            enterTopCall();
        }
        
        public static void onExit(Object collection, long wallTime) {
            if (collection == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            exitTopCall(collection, "replace", wallTime);
        }
    }
    
    /**
     * Supplies descriptor text on demand. exitTopCall and exitOperation create one for each
     * recorded request.
     */
    private interface LazyDescriptorProvider {
        public String get();
    }
}

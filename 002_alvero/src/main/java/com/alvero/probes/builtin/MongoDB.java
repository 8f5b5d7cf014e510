/*
 * Turns MongoDB driver class names into short operation names, and finds the namespace that a
 * collection or an operation works on. The driver is never compiled against: methods and fields
 * are reached by name and descriptor through ReflectionUtil. The three tables are filled once in
 * the static initializer, and callers look up a class name to get a name such as "insert" or
 * "find". The namespace methods call getNamespace().getFullName(); for operations they fall back
 * to a databaseName field, and they return "(unknown)" when nothing is found.
 */
package com.alvero.probes.builtin;

import com.alvero.probes.ReflectionUtil;

import java.util.HashMap;

/**
 * Names of MongoDB driver requests and operations by their class name, and the namespace
 * ("database.collection") a collection or an operation works on, for {@link MongoDBLW}.
 */
public final class MongoDB {
    /**
     * Keys are fully qualified class names and values are short type names; a class name not
     * listed here gives null on lookup.
     */
    public static final HashMap ourWriteRequestToType = new HashMap();
    /**
     * The same short name can appear in two tables: aggregate and mapReduce are writes for the
     * ...ToCollection classes and reads for the others.
     */
    public static final HashMap ourWriteOperation2Type = new HashMap();
    public static final HashMap ourReadOperation2Type = new HashMap();

    static {
        ourWriteRequestToType.put("com.mongodb.bulk.InsertRequest", "insert");
        ourWriteRequestToType.put("com.mongodb.bulk.UpdateRequest", "update");
        ourWriteRequestToType.put("com.mongodb.bulk.DeleteRequest", "delete");

        ourWriteOperation2Type.put("com.mongodb.operation.InsertOperation", "insert");
        ourWriteOperation2Type.put("com.mongodb.operation.UpdateOperation", "update");
        ourWriteOperation2Type.put("com.mongodb.operation.DeleteOperation", "delete");
        ourWriteOperation2Type.put("com.mongodb.operation.FindAndDeleteOperation", "findAndDelete");
        ourWriteOperation2Type.put("com.mongodb.operation.FindAndReplaceOperation", "findAndReplace");
        ourWriteOperation2Type.put("com.mongodb.operation.FindAndUpdateOperation", "findAndUpdate");
        ourWriteOperation2Type.put("com.mongodb.operation.CreateIndexesOperation", "createIndexes");
        ourWriteOperation2Type.put("com.mongodb.operation.DropIndexOperation", "dropIndex");
        ourWriteOperation2Type.put("com.mongodb.operation.CreateCollectionOperation", "createCollection");
        ourWriteOperation2Type.put("com.mongodb.operation.DropCollectionOperation", "dropCollection");
        ourWriteOperation2Type.put("com.mongodb.operation.DropDatabaseOperation", "dropDatabase");
        ourWriteOperation2Type.put("com.mongodb.operation.RenameCollectionOperation", "renameCollection");
        ourWriteOperation2Type.put("com.mongodb.operation.AggregateToCollectionOperation", "aggregate");
        ourWriteOperation2Type.put("com.mongodb.operation.MapReduceToCollectionOperation", "mapReduce");

        ourReadOperation2Type.put("com.mongodb.operation.FindOperation", "find");
        ourReadOperation2Type.put("com.mongodb.operation.CountOperation", "count");
        ourReadOperation2Type.put("com.mongodb.operation.DistinctOperation", "distinct");
        ourReadOperation2Type.put("com.mongodb.operation.AggregateOperation", "aggregate");
        ourReadOperation2Type.put("com.mongodb.operation.MapReduceWithInlineResultsOperation", "mapReduce");
        ourReadOperation2Type.put("com.mongodb.operation.ListCollectionsOperation", "listCollections");
        ourReadOperation2Type.put("com.mongodb.operation.ListDatabasesOperation", "listDatabases");
        ourReadOperation2Type.put("com.mongodb.operation.ListIndexesOperation", "listIndexes");
    }

    /**
     * Returned in place of null, so both public methods give a non-null string or throw on a null
     * argument.
     */
    private static final String UNKNOWN = "(unknown)";

    /**
     * The full name of the collection's getNamespace(), or "(unknown)".
     */
    public static String getNamespaceFromCollection(Object collection) {
        if (collection == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // For a collection named orders in database shop, the full name is "shop.orders".
        String fullName = getFullName(collection);
        return fullName != null ? fullName : UNKNOWN;
    }

    /**
     * The full name of the operation's getNamespace(); an operation on a whole database (a command,
     * listing collections) has only its databaseName field; else "(unknown)".
     */
    public static String getNamespaceFromOperation(Object operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        String fullName = getFullName(operation);
        if (fullName == null) {
            // The field is requested together with the String signature, which is what the cast
            // relies on.
            fullName = (String) ReflectionUtil.getFieldValue(operation.getClass(), operation, "databaseName:" + ReflectionUtil.STRING_SIG, null);
        }
        return fullName != null ? fullName : UNKNOWN;
    }

    private static String getFullName(Object owner) {
        // The method is requested by name and JVM descriptor, so only a getNamespace returning
        // com.mongodb.MongoNamespace matches; a null result leads to a null full name.
        Object namespace = ReflectionUtil.callMethod0(owner, "getNamespace:()Lcom/mongodb/MongoNamespace;");
        // getFullName is called as a no-argument method that returns a String.
        return namespace != null ? ReflectionUtil.callMethod0String(namespace, "getFullName") : null;
    }
}

/*
 * Checks the MongoDB probe's namespace helpers against local classes. Collection has a
 * getNamespace returning a MongoNamespace, and CommandOperation has only a private databaseName
 * field. The agent library is loaded first for the natives.
 */
package com.alvero.probes.builtin;

import com.mongodb.MongoNamespace;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class MongoDBTest {
  @BeforeClass
  public static void loadNatives() {
    System.load(new File("../stubs/target/native/002/libyjpagent.so").getAbsolutePath());
  }

  public static final class Collection {
    public MongoNamespace getNamespace() {
      return new MongoNamespace();
    }
  }

  public static final class CommandOperation {
    /**
     * Read only reflectively: getNamespaceFromOperation returns its value, shop, for this class.
     */
    private final String databaseName = "shop";
  }

  @Test
  public void namespaceOfCollectionAndOperation() {
    assertEquals("shop.orders", MongoDB.getNamespaceFromCollection(new Collection()));
    assertEquals("shop.orders", MongoDB.getNamespaceFromOperation(new Collection()));
    // an operation on a whole database has only its name; anything else is unknown
    assertEquals("shop", MongoDB.getNamespaceFromOperation(new CommandOperation()));
    // getNamespaceFromCollection does not fall back to databaseName, so this class gives
    // (unknown).
    assertEquals("(unknown)", MongoDB.getNamespaceFromCollection(new CommandOperation()));
    assertEquals("(unknown)", MongoDB.getNamespaceFromOperation(new Object()));
  }
}

package com.mongodb;

/**
 * Sample of the document database driver's namespace type, whose name the built-in probe's
 * helpers ask for by signature.
 */
public final class MongoNamespace {
  /**
   * Fixed value; MongoDBTest expects exactly "shop.orders".
   */
  public String getFullName() {
    return "shop.orders";
  }
}

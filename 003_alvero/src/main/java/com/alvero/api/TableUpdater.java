package com.alvero.api;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The client side of a table update: it tells the stamp of each table it holds and reads the
 * tables the agent sends back.
 */
public interface TableUpdater {
  int getModificationStamp(int tableIndex);

  void updateTables(DataInputStream input) throws IOException;
}

package com.alvero.probes;

import com.alvero.runtime.Callback;

public final class ObjectRowIndexMap<Key> {
  private final long myMapID;

  public ObjectRowIndexMap() {
    // The map lives natively; finalize frees it when this wrapper is collected.
    myMapID = Callback.createObjectMap();
  }

  @Override
  protected void finalize() throws Throwable {
    Callback.deleteObjectMap(myMapID);
  }

  public int put(Key key, int row) {
    return Callback.objectMapPut(myMapID, key, row, false, 0);
  }

  public boolean putAtomic(Key key, int row, int expectedIfContains) {
    // Atomic put succeeds only if the previous value equals expectedIfContains.
    int prev = Callback.objectMapPut(myMapID, key, row, true, expectedIfContains);
    return prev == expectedIfContains;
  }

  public boolean putFirst(Key key, int row) {
    // NO_ROW means absent, so this succeeds only for a key not yet present.
    return putAtomic(key, row, Table.NO_ROW);
  }

  public int get(Key key) {
    return Callback.objectMapGet(myMapID, key);
  }

  public boolean containsKey(Key key) {
    // Row values that Table.shouldIgnoreRow rejects, including absence, count as not contained.
    return !Table.shouldIgnoreRow(get(key));
  }

  public int remove(Key key) {
    // Storing NO_ROW marks the key absent; the previous row is returned.
    return put(key, Table.NO_ROW);
  }
}

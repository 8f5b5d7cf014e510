package com.alvero.snapshot;

import com.alvero.obfuscation.ObfuscationLogReader;

/**
 * Stand-in for the heap-snapshot reader's symbol source, which is not available. Only the
 * constructor api/SnapshotImpl calls.
 */
public final class SnapshotSource {
  public SnapshotSource(ObfuscationLogReader symbolReader) {
  }
}

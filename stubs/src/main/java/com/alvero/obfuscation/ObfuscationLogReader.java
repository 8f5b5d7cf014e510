package com.alvero.obfuscation;

import java.io.File;

/**
 * Stand-in for the obfuscation-log reader, which is not available. Only the constructor
 * api/SnapshotImpl calls.
 */
public final class ObfuscationLogReader {
  public ObfuscationLogReader(ObfuscatorKind kind, File log) {
  }
}

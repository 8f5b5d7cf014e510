package com.alvero.obfuscation;

/**
 * Stand-in for the obfuscator kinds of the obfuscation-log reader, which is not available. The
 * constants api/SnapshotImpl maps.
 */
public enum ObfuscatorKind {
  NONE, RETRO_GUARD, YGUARD, ALLATORI, PROGUARD, ZELIX_KLASSMASTER
}

/*
 * Kinds of symbol log a snapshot can be read with; NONE needs no log file.
 */
package com.alvero.api;

public enum ObfuscatorType {
    NONE, RETRO_GUARD, YGUARD, PROGUARD, ZELIX_KLASSMASTER, ALLATORI;
}

package com.alvero.probes;

/**
 * Annotation without members; with no retention declared, it defaults to class-file retention.
 */
public @interface ReturnValue {
}

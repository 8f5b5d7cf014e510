package com.alvero.probes;

/**
 * Object whose method is instrumented
 */
public @interface This {
}

package com.alvero.probes;

/**
 * Collected method's time in ms (1/1000 s)
 */
public @interface MethodTimeMs {
}

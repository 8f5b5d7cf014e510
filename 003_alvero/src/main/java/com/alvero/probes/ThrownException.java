package com.alvero.probes;

/**
 * Exception thrown by the instrumented method
 */
public @interface ThrownException {
}

package com.alvero.probes;

/**
 * Return value of the instrumented method
 */
public @interface ReturnValue {
}

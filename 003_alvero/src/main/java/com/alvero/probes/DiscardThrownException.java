package com.alvero.probes;

/**
 * No event are generated if the instrumented method exit with an exception (i.e. only with return statements)
 */
public @interface DiscardThrownException {
}

package com.alvero.probes;

/**
 * Collected method's signature
 */
public @interface MethodSignature {
}

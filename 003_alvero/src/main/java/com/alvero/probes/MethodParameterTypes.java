package com.alvero.probes;

/**
 * Provides parameter types (fully qualified names of reference types, or keyword  such as
 * <code>void</code>, <code>int</code>, etc. separated by commas) of the method instrumented for the probe
 */
public @interface MethodParameterTypes {
}

package com.alvero.probes;

/**
 * Provides name (plain java identifier without arguments) of the instrumented method
 */
public @interface MethodName {
}

package com.alvero.probes;

/**
 * Store reference to the Class (as opposed to class name).
 */
public @interface ClassRef {

}

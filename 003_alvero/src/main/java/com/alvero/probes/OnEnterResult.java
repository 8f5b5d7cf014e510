package com.alvero.probes;

/**
 * Result of onEnter()
 */
public @interface OnEnterResult {

}

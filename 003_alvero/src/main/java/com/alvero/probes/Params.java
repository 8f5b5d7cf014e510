package com.alvero.probes;

/**
 * Method parameters
 */
public @interface Params {

}

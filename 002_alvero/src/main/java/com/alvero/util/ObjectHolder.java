/*
 * Subclass of Holder that declares no members of its own.
 */
package com.alvero.util;

public class ObjectHolder extends Holder {
}

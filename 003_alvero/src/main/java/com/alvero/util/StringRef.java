/*
 * ObjectRef specialised to String; it adds no members of its own.
 */
package com.alvero.util;

public class StringRef extends ObjectRef<String> {
}

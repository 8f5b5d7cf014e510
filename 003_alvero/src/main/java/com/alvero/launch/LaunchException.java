/*
 * Checked exception that adds no members, so methods throwing it must declare it.
 */
package com.alvero.launch;

public final class LaunchException extends Exception {

}

/*
 * Empty annotation type; default class retention keeps it invisible to runtime reflection.
 */
package com.alvero.util;

public @interface Marker {
}

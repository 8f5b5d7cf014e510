package com.alvero.util;

/**
 * Unchecked wrapper that lets a checked exception leave code that cannot declare it.
 */
public final class WrappedException extends RuntimeException {
  public WrappedException(Throwable cause) {
    // The message is the cause's toString(). The wrapped exception is reached through getCause().
    super(cause);
  }
}

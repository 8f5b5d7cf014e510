/*
 * Unchecked exception that carries another throwable as its cause and rejects a null cause.
 */
package com.alvero.util;

/**
 * Runtime exception wrapping another throwable.
 */
public final class WrappedRuntimeException extends RuntimeException
{
  public WrappedRuntimeException(Throwable cause)
  {
    super(cause);

    if (cause == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
  }

}

/*
 * A runtime exception whose message is shown to the user unchanged, optionally with a cause and a
 * Runnable the caller can fetch after showing it. All constructors funnel into the three-argument
 * one, which rejects a null message. The cause is kept in its own field and returned by the
 * overridden getCause rather than being handed to RuntimeException.
 */
package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exception which can be shown to the user as is.
 */
public class PresentableException extends RuntimeException {
  private final Throwable myCause;
  private final Runnable myAfterDialogRunnable;

  public PresentableException(String presentableMessage) {
    this(presentableMessage, null, null);
    if (presentableMessage == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
  }

  public PresentableException(String presentableMessage, Throwable cause) {
    this(presentableMessage, cause, null);
    if (presentableMessage == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (cause == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
  }

  public PresentableException(@NotNull String presentableMessage, @Nullable Throwable cause, @Nullable Runnable afterDialogRunnable) {
    super(presentableMessage);
    if (presentableMessage == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    myCause = cause;
    myAfterDialogRunnable = afterDialogRunnable;
  }

  /**
   * Wraps causeMessage in a nested PresentableException, so the detail is reachable through
   * getCause while presentableMessage stays the headline; Packet uses this to put a prefix over
   * protocol errors.
   */
  public PresentableException(String presentableMessage, String causeMessage) {
    this(presentableMessage, new PresentableException(causeMessage), null);
    if (presentableMessage == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (causeMessage == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
  }

  @Override
  public final Throwable getCause() {
    return myCause;
  }

  @Nullable
  public final Runnable getAfterDialogRunnable() {
    return myAfterDialogRunnable;
  }
}

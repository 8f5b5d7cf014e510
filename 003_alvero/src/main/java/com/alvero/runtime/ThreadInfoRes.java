package com.alvero.runtime;

import com.alvero.util.Asserts;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable snapshot of one thread's state and stack.
 */
public final class ThreadInfoRes {

  /**
   * ID of this thread
   */
  public final long myThreadID;

  /**
   * Name of this thread
   */
  public final String myThreadName;

  /**
   * The object of which this thread is blocked.
   */
  public final String myLockName;

  /**
   * ID of the thread which owns the object of which
   * this thread is blocked to acquire
   */
  public final long myLockOwnerID;

  /**
   * Ordinal of a thread state enum; its meaning depends on the enum's declaration order.
   */
  public final int myStateOrdinal;

  public final boolean myIsDeadlocked;

  /**
   * Stack trace represented in an array of StackTraceElementRes
   */
  public final StackTraceElementRes[] myStackTraceElements;

  /**
   * Lock name may be null when the thread is not blocked.
   */
  public ThreadInfoRes(long threadID,
                       @NotNull String threadName,
                       String lockName,
                       long lockOwnerID,
                       int stateOrdinal,
                       boolean deadlocked,
                       @NotNull StackTraceElementRes[] stackTraceElements) {
    // Every stack element must be non-null; the array is stored without copying, so callers must
    // not change it afterwards.
    Asserts.arrayFilled(stackTraceElements);

    myThreadID = threadID;
    myThreadName = threadName;
    myLockName = lockName;
    myLockOwnerID = lockOwnerID;
    myStateOrdinal = stateOrdinal;
    myIsDeadlocked = deadlocked;
    myStackTraceElements = stackTraceElements;
  }
}

/*
 * Provides mutual exclusion over one AtomicBoolean: lock polls compareAndSet(false, true),
 * sleeping between attempts, and unlock flips it back. The lock does not record which thread holds
 * it, so any thread may release it. Lock names only label log messages, which are written when the
 * debug system property is set or when an unlock fails.
 */
package com.alvero.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple spin lock based on an {@link AtomicBoolean}.
 */
public class SpinLock
{
  private static final boolean debugEnabled = Boolean.getBoolean("yjp.mutex.debug");


  /* true if locked */
  private final AtomicBoolean locked = new AtomicBoolean();


  private void debugLog(String message, String lockName)
  {
    if (message == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (lockName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    if (debugEnabled) {
      log(message, lockName);
    }
  }


  private void log(String message, String lockName)
  {
    if (message == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    if (lockName == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    Log.logInfo("mutex:" + hashCode() + " @" + lockName + " " + Thread.currentThread().getName() + ": " + message);
  }


  /**
   * Acquires the lock. Blocks if the lock is not available
   *
   * @param lockName is only for logging purposes
   */
  public void lock(String lockName)
  {
    if (lockName == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    boolean firstTime = true;
    // Each failed attempt sleeps 100 ms, so a waiter can stay blocked up to that long after a
    // release; only the first wait is logged.
    while (!locked.compareAndSet(false, true)) {
      if (firstTime) {
        firstTime = false;
        debugLog("trying to lock...", lockName);
      }
      Util.sleep(100);
    }
    debugLog("locked", lockName);
  }


  public void unlock(String lockName)
  {
    if (lockName == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    // Unlocking a lock that is not held fails the compareAndSet; that failure is always logged,
    // then Asserts.fail is called.
    final boolean succeeded = locked.compareAndSet(true, false);

    if (succeeded) {
      debugLog("unlocked", lockName);
    }
    else {
      log("error: unlock failed", lockName);
    }

    if (!succeeded) {
      Asserts.fail();
    }
  }

}

/*
 * An immutable record of three values set once in the constructor. EMPTY is a shared zero-length
 * array for returning no entries.
 */
package com.alvero.runtime;

public final class FrozenThreadInfo {
  public static final FrozenThreadInfo[] EMPTY = new FrozenThreadInfo[0];

  public final int myTRN;
  public final int myFrame;
  public final long myLastChangeUptimeNs;

  public FrozenThreadInfo(final int trn, final int frame, final long lastChangeUptimeNs) {
    myTRN = trn;
    myFrame = frame;
    myLastChangeUptimeNs = lastChangeUptimeNs;
  }
}

/*
 * Accumulates call count, total duration and maximum duration, plus a detail string for the
 * slowest call, all under the instance lock. getValuesAndResetMinMax copies them into a map of
 * longs.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

public abstract class MethodCallCounter extends Counter {
  private long myDurationSumMs;
  private long myDurationMaxMs;
  private String myMaxCallDetail;
  private long myCount;

  public MethodCallCounter(String name) {
    super(name);
  }

  @Override
  @NotNull
  public String getType() {
    return "call";
  }

  @Override
  @NotNull
  public HashMap<String, Long> getValuesAndResetMinMax(boolean resetMinMax) {
    long durationSum;
    long durationMax;
    long count;
    String maxCallDetail;
    synchronized (this) {
      durationSum = myDurationSumMs;
      durationMax = myDurationMaxMs;
      count = myCount;
      maxCallDetail = myMaxCallDetail;

      myMaxCallDetail = null;
      // Max and its detail are cleared on every snapshot, while sum and count keep accumulating.
      myDurationMaxMs = 0;
    }
    HashMap<String, Long> map = new HashMap<String, Long>();
    // The detail is sent as its string ID; 0 stands for no detail.
    map.put("max_call_detail", maxCallDetail == null ? 0 : (long) Callback.getStrID(maxCallDetail));
    map.put("count", count);
    map.put("duration_max_ms", durationMax);
    map.put("duration_sum_ms", durationSum);
    return map;
  }

  public void update(long durationMs, Object obj) {
    // Calls on threads that Callback says to skip are not counted at all.
    if (Callback.shouldSkipThread()) return;
    synchronized (this) {
      myDurationSumMs += durationMs;
      if (myDurationMaxMs < durationMs) {
        myDurationMaxMs = durationMs;
        // getDetail runs only when a new maximum is set; a null obj clears the previous detail.
        myMaxCallDetail = obj != null ? getDetail(obj) : null;
      }
      ++myCount;
    }
  }

  public abstract String getDetail(Object obj);
}

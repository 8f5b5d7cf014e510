/*
 * Counts bytes written as a running sum reported under "bytes_sum". update ignores non-positive
 * sizes and threads that Callback says to skip; getValuesAndResetMinMax never resets the sum,
 * whatever the value of reset.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class WriteCounter extends Counter {

  private final AtomicLong myBytesSum = new AtomicLong();

  public WriteCounter(String id) {
    super(id);
  }

  public String getType() {
    return "write";
  }

  public HashMap getValuesAndResetMinMax(boolean reset) {
    HashMap result = new HashMap();
    result.put("bytes_sum", myBytesSum.get());
    return result;
  }

  public void update(long bytes) {
    if (bytes <= 0)
      return;
    if (Callback.shouldSkipThread())
      return;
    myBytesSum.addAndGet(bytes);
  }

}

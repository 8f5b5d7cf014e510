/*
 * Sums the sizes passed to update into an atomic long and reports that total under the key
 * bytes_sum. Zero or negative sizes, and calls on threads Callback says to skip, add nothing.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ReadCounter extends Counter {
    private final AtomicLong myBytesSum = new AtomicLong();

    public ReadCounter(String metricName) {
        super(metricName);
    }

    @Override
    public final String getType() {
        return "read";
    }

    @Override
    public final HashMap<String, Long> getValuesAndResetMinMax(boolean reset) {
        HashMap<String, Long> values = new HashMap<String, Long>();
        values.put("bytes_sum", myBytesSum.get());
        return values;
    }

    public void update(long size) {
        if (size <= 0) return;
        if (Callback.shouldSkipThread()) return;
        myBytesSum.addAndGet(size);
    }
}

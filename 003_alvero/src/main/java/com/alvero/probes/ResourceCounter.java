/*
 * Tracks opening and closing of disposable resources, keyed by the object ID that Callback
 * assigns, and keeps per resource its open time plus either a given name or a weak reference to
 * it. open and close update the counts, the summed age of closed resources and the largest age
 * closed since the last report, all under the instance lock. getValuesAndResetMinMax reports those
 * counters along with statistics on resources still open. Subclasses supply getResourceName, which
 * runs outside the lock for resources opened without a name.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class ResourceCounter<T> extends Counter {
    /**
     * Open time in uptime milliseconds per object ID; an ID stays here from open until close, or
     * until a report with reset false clears the map.
     */
    private final HashMap<Long, Long> myResource2OpenTimeMs = new HashMap<>();
    /**
     * An ID goes into at most one of this map and the next, chosen in open by whether a name was
     * given.
     */
    private final HashMap<Long, String> myResource2Name = new HashMap<>();
    private final HashMap<Long, WeakReference<T>> myResource2Obj = new HashMap<>();

    private long myOpenCount;
    private long myCloseCount;
    private long myClosedAgeSumMs;
    private long myRecentClosedMaxAgeMs;
    /**
     * Holds either a String name or a one-element String[] whose slot close fills after releasing
     * the lock; it becomes null after each report.
     */
    private Object myRecentClosedMaxAgeDetail;

    public ResourceCounter(String metricName) {
        super(metricName);
    }

    @Override
    public String getType() {
        return "disposable_resource";
    }

    @Override
    public HashMap<String, Long> getValuesAndResetMinMax(boolean reset) {
        HashMap<String, Long> values = new HashMap<>();

        long remainOpenedAvgAgeMs = 0;
        long remainOpenedMaxAgeMs = 0;
        String remainOpenedMaxAgeName = null;
        Object remainOpenedMaxAgeObj = null;
        synchronized (this) {
            if (reset) {
                remainOpenedMaxAgeMs = 0;
                Long remainOpenedMaxAgeID = null;

                final long nowMs = Callback.getUptimeMs();
                long totalAgeMs = 0;
                for (Map.Entry<Long, Long> entry : myResource2OpenTimeMs.entrySet()) {
                    final long ageMs = nowMs - entry.getValue();
                    totalAgeMs += ageMs;
                    if (remainOpenedMaxAgeMs < ageMs) {
                        remainOpenedMaxAgeMs = ageMs;
                        remainOpenedMaxAgeID = entry.getKey();
                    }
                }
                if (!myResource2OpenTimeMs.isEmpty()) {
                    // Example: resources opened at 1000 and 4000 with now at 5000 give ages 4000
                    // and 1000, so the average is 2500 and the maximum is 4000.
                    remainOpenedAvgAgeMs = totalAgeMs / myResource2OpenTimeMs.size();
                }

                if (remainOpenedMaxAgeID != null) {
                    // A stored name wins; otherwise the weak reference may already be cleared,
                    // which leaves the detail name null.
                    final String name = myResource2Name.get(remainOpenedMaxAgeID);
                    if (name != null) {
                        remainOpenedMaxAgeName = name;
                    } else {
                        final WeakReference<T> ref = myResource2Obj.get(remainOpenedMaxAgeID);
                        if (ref != null) {
                            remainOpenedMaxAgeObj = ref.get();
                        }
                    }
                }
            } else {
                // Setting close equal to open makes the counts agree with the maps cleared below.
                myCloseCount = myOpenCount;
                if (!myResource2Name.isEmpty()) {
                    myResource2Name.clear();
                }
                if (!myResource2Obj.isEmpty()) {
                    myResource2Obj.clear();
                }
                if (!myResource2OpenTimeMs.isEmpty()) {
                    final long nowMs = Callback.getUptimeMs();
                    for (Map.Entry<Long, Long> entry : myResource2OpenTimeMs.entrySet()) {
                        final long ageMs = nowMs - entry.getValue();
                        myClosedAgeSumMs += ageMs;
                    }
                    myResource2OpenTimeMs.clear();
                }
            }

            values.put("open", myOpenCount);
            values.put("close", myCloseCount);
            values.put("closed_age_sum_ms", myClosedAgeSumMs);
            values.put("recent_closed_max_age_ms", myRecentClosedMaxAgeMs);
            // For a String[] holder the slot is reported, and it may still be null if close has
            // not filled it yet.
            values.put("recent_closed_max_age_detail", (long) Callback.getStrID(
                    myRecentClosedMaxAgeDetail instanceof String[] ? ((String[]) myRecentClosedMaxAgeDetail)[0] : (String) myRecentClosedMaxAgeDetail));
            myRecentClosedMaxAgeMs = 0;
            myRecentClosedMaxAgeDetail = null;
        }

        values.put("remain_opened_avg_age_ms", remainOpenedAvgAgeMs);
        values.put("remain_opened_max_age_ms", remainOpenedMaxAgeMs);

        if (remainOpenedMaxAgeObj != null) {
            // The name lookup runs after the lock is released. The cast holds because only T
            // objects are stored in myResource2Obj.
            remainOpenedMaxAgeName = getResourceName((T) remainOpenedMaxAgeObj);
        }
        values.put("remain_opened_max_age_detail", (long) Callback.getStrID(remainOpenedMaxAgeName));

        return values;
    }

    public final void open(T resource, String name) {
        if (resource == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (Callback.shouldSkipThread()) return;
        final long objID = Callback.objectGetID(resource);
        // An ID of 0 means Callback gave no ID, so the resource is not tracked.
        if (objID == 0) return;
        synchronized (this) {
            Long objLongID = objID;
            // A second open of an object that is still open is ignored, so myOpenCount rises once
            // per open-close cycle.
            if (myResource2OpenTimeMs.get(objLongID) == null) {
                myResource2OpenTimeMs.put(objLongID, Callback.getUptimeMs());
                if (name != null) {
                    myResource2Name.put(objLongID, name);
                } else {
                    // The weak reference lets the resource be collected while its name is still
                    // deferred to report time.
                    final WeakReference<T> ref = new WeakReference<>(resource);
                    myResource2Obj.put(objLongID, ref);
                }
                myOpenCount++;
            }
        }
    }

    protected abstract String getResourceName(T resource);

    public final void close(T resource) {
        if (resource == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final long objID = Callback.objectGetID(resource);
        if (objID == 0) return;
        String name = null;
        // Filled with the resource name outside the lock
        String[] detailNames = null;
        boolean logLongAgeMessage = false;
        synchronized (this) {
            final Long openTimeMs = myResource2OpenTimeMs.remove(Long.valueOf(objID));
            // Closing an object that is not tracked as open, including a second close, changes
            // nothing.
            if (openTimeMs == null) return;
            name = myResource2Name.remove(Long.valueOf(objID));
            myResource2Obj.remove(Long.valueOf(objID));

            final long nowMs = Callback.getUptimeMs();
            long ageMs = nowMs - openTimeMs;
            // A negative age is clamped to 0 and logged. When the name is only known after the
            // lock, the log is continued below.
            if (ageMs < 0) {
                logLongAgeMessage = true;
                ageMs = 0;
                Callback.messageToLogFile("warning: ResourceCounter: nowMs=" + nowMs + " openMs=" + openTimeMs + " object=" + resource.getClass() + " name=" + name);
            }
            if (myRecentClosedMaxAgeMs < ageMs) {
                myRecentClosedMaxAgeMs = ageMs;
                if (name != null) {
                    myRecentClosedMaxAgeDetail = name;
                } else {
                    // The holder is published under the lock and filled afterwards, so
                    // getResourceName never runs while the lock is held.
                    detailNames = new String[1];
                    myRecentClosedMaxAgeDetail = detailNames;
                }
            }
            myClosedAgeSumMs += ageMs;
            myCloseCount++;
        }

        if (detailNames != null) {
            name = getResourceName(resource);
            if (name != null) {
                detailNames[0] = name;
                if (logLongAgeMessage) {
                    Callback.messageToLogFile("warning: (continued) name = " + name);
                }
            }
        }
    }
}

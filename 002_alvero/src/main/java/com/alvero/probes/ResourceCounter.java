/*
 * Counts opens and closes of resources and measures how long they stay open, keyed by the numeric
 * object ID from Callback.objectGetID. open records the first open time and either a given name or
 * a weak reference to the resource. close removes those entries and folds the age into the closed
 * totals and the recent maximum. getValuesAndResetMinMax either reports statistics on resources
 * still open, or first treats all of them as closed; in both cases it clears the recent maximum.
 * Subclass naming through getResourceName runs only outside the lock.
 */
package com.alvero.probes;

import com.alvero.runtime.Callback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class ResourceCounter extends Counter {

  // all fields are guarded by this counter

  /*
   * @GuardedBy("this")
   * value - open time ms
   */
  private final HashMap myResource2OpenTimeMs = new HashMap();
  /*
   * @GuardedBy("this")
   */
  private final HashMap myResource2Name = new HashMap();
  /*
   * @GuardedBy("this")
   */
  private final HashMap myResource2Obj = new HashMap();

  /**
   * Running totals that reports do not reset. The exception is a report without min/max, which
   * raises myCloseCount to myOpenCount.
   */
  private long myOpenCount;
  private long myCloseCount;
  private long myClosedAgeSumMs;
  /**
   * Largest age among closes since the last report, and its detail. The detail is either a name
   * String or a one-element String array that close fills after releasing the lock.
   */
  private long myRecentClosedMaxAgeMs;
  private Object myRecentClosedMaxAgeDetail;

  public ResourceCounter(final String name) {
    super(name);
  }

  protected abstract String getResourceName(
      @NotNull Object resource, @NotNull ResourceNameRequestSource source);

  /**
   * @see Counter#getType()
   */
  @NotNull
  public String getType() {
    return "disposable_resource";
  }

  /**
   * @see Counter#getValuesAndResetMinMax(boolean)
   */
  @NotNull
  public HashMap getValuesAndResetMinMax(final boolean includeMinMax) {
    final HashMap m = new HashMap();

    long maxAgeMs = 0;
    long totalAgeMs = 0;
    Long maxAgeResource = null;
    String name = null;
    Object obj = null;
    synchronized (this) {
      // Reporting mode: measures resources still open without removing them. Example: opens at
      // 1000 and 4000 ms with now at 5000 ms give ages 4000 and 1000, a max of 4000 and an average
      // of 5000 / 2 = 2500.
      if (includeMinMax) {
        final long nowMs = Callback.getUptimeMs();
        for (Iterator it = myResource2OpenTimeMs.entrySet().iterator(); it.hasNext (); ) {
          final Map.Entry entry = (Map.Entry) it.next();
          final long ageMs = nowMs - ((Long) entry.getValue()).longValue();
          totalAgeMs += ageMs;
          // The comparison is strict, so if every age is 0 no resource is chosen and the detail
          // name stays null.
          if (maxAgeMs < ageMs) {
            maxAgeMs = ageMs;
            maxAgeResource = (Long) entry.getKey();
          }
        }
        final long avgAgeMs = (myResource2OpenTimeMs.isEmpty())
          ? 0
          : (totalAgeMs / myResource2OpenTimeMs.size());

        if (maxAgeResource != null) {
          name = (String) myResource2Name.get(maxAgeResource);
          if (name == null) {
            // With no stored name, the weak reference is read. The resource may already be
            // collected, leaving obj null and no detail.
            final WeakReference ref = (WeakReference) myResource2Obj.get(maxAgeResource);
            if (ref != null) {
              obj = ref.get();
            }
          }
        }
        // totalAgeMs is reused to carry the average out of the lock; it is reported as
        // remain_opened_avg_age_ms.
        totalAgeMs = avgAgeMs;
      }
      else {
        // Flush mode: every still-open resource counts as closed now, its age goes into the closed
        // sum, and all maps are emptied. Later close calls for these resources find no entry and
        // change nothing, and the remain_opened values stay 0.
        myCloseCount = myOpenCount;
        if (!myResource2Name.isEmpty()) {
          myResource2Name.clear();
        }
        if (!myResource2Obj.isEmpty()) {
          myResource2Obj.clear();
        }
        if (!myResource2OpenTimeMs.isEmpty()) {
          final long nowMs = Callback.getUptimeMs();
          for (Iterator it = myResource2OpenTimeMs.entrySet().iterator(); it.hasNext (); ) {
            final Map.Entry entry = (Map.Entry) it.next();
            final long ageMs = nowMs - ((Long) entry.getValue()).longValue();
            myClosedAgeSumMs += ageMs;
          }
          myResource2OpenTimeMs.clear();
        }
      }
      
      m.put("open", myOpenCount);
      m.put("close", myCloseCount);
      m.put("closed_age_sum_ms", myClosedAgeSumMs);
      m.put("recent_closed_max_age_ms", myRecentClosedMaxAgeMs);
      // Element 0 of the array may still be null if close has not resolved the name yet or could
      // not resolve it.
      String recentClosedMaxAgeDetail = (myRecentClosedMaxAgeDetail instanceof String[])
        ? ((String[]) myRecentClosedMaxAgeDetail)[0]
        : (String) myRecentClosedMaxAgeDetail;
      // Strings are reported as IDs from Callback.getStrID, widened to long like the other values.
      m.put("recent_closed_max_age_detail", (long) Callback.getStrID(recentClosedMaxAgeDetail));
      // Reset in both modes, so recent_closed_max_* covers only closes since the previous report.
      myRecentClosedMaxAgeMs = 0;
      myRecentClosedMaxAgeDetail = null;
    }
    if (obj != null) {
      // Resolved outside the synchronized block.
      name = getResourceNameSafe(obj, ResourceNameRequestSource.OTHER);
    }
    m.put("remain_opened_max_age_detail", (long) Callback.getStrID(name));
    m.put("remain_opened_avg_age_ms", totalAgeMs);
    m.put("remain_opened_max_age_ms", maxAgeMs);

    return m;
  }

  /**
   * @param objectName resource name, or null to resolve it later from the resource object.
   */
  public final void open(
      @NotNull Object resource,
      @Nullable String objectName)
  {
    if (resource == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The thread filter applies only to open; close still matches any recorded open.
    if (Callback.shouldSkipThread()) {
      return;
    }

    // An ID of 0 means the resource cannot be tracked, so the call is ignored.
    long objID = Callback.objectGetID(resource);
    if (objID == 0) {
      return;
    }

    synchronized (this) {
      Long objIDWrapped = objID;
      Object openObj = myResource2OpenTimeMs.get(objIDWrapped);
      if (openObj != null) {
        // Re open is OK, we wait for the close.
        return;
      }

      // Each tracked ID gets an entry in exactly one of myResource2Name and myResource2Obj. The
      // weak reference lets the resource be collected while it is still counted as open.
      myResource2OpenTimeMs.put(objIDWrapped, Callback.getUptimeMs());
      if (objectName != null) {
        myResource2Name.put(objIDWrapped, objectName);
      }
      else {
        myResource2Obj.put(objIDWrapped, new WeakReference(resource));
      }
      myOpenCount++;
    }
  }

  public final void close(@NotNull Object resource) {
    if (resource == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    long objID = Callback.objectGetID(resource);
    if (objID == 0) {
      return;
    }

    long ageMs = 0;
    // We need this to avoid the getResourceName() call from the synchronized block.
    Object oneItemArray[] = null;
    boolean logLongAgeMessage = false;
    synchronized (this) {
      // Only a close whose ID is still recorded counts. A second close, a close without a prior
      // open, or a close after a flushing report is ignored.
      Long openTimeMsWrapped = (Long) myResource2OpenTimeMs.remove(new Long(objID));
      if (openTimeMsWrapped != null) {
        String name = (String) myResource2Name.remove(new Long(objID));
        myResource2Obj.remove(new Long(objID));
        final long nowMs = Callback.getUptimeMs();
        ageMs = nowMs - openTimeMsWrapped.longValue();
        // A negative age, where uptime reads earlier than the open time, is counted as 0 and
        // logged. The flag then appends the resolved name to the log after the lock is released.
        if (ageMs < 0) {
          ageMs = 0;
          logLongAgeMessage = true;
          Callback.messageToLogFile(
            "warning: ResourceCounter: " +
            "nowMs=" + nowMs +
            " openMs=" + openTimeMsWrapped +
            " object=" + resource.getClass() +
            " name=" + name);
        }
        // Only a strictly larger age replaces the detail; an equal age keeps the earlier one.
        if (myRecentClosedMaxAgeMs < ageMs) {
          myRecentClosedMaxAgeMs = ageMs;
          if (name != null) {
            myRecentClosedMaxAgeDetail = name;
          }
          else {
            // The array is published as the detail now and filled below, so a report running in
            // between sees element 0 as null.
            oneItemArray = new String[1];
            // And then we will set the value instead of the Object instance.
            myRecentClosedMaxAgeDetail = oneItemArray;
          }
        }
        myClosedAgeSumMs += ageMs;
        myCloseCount++;
      }
    }
    if (oneItemArray != null) {
      // Resolved outside the synchronized block.
      String name = getResourceNameSafe(resource, ResourceNameRequestSource.CLOSE);
      // A null name leaves element 0 null. If a later close has already replaced the detail, this
      // write no longer shows in reports.
      if (name != null) {
        oneItemArray[0] = name;
        if (logLongAgeMessage) {
          Callback.messageToLogFile("warning: (continued) name = " + name);
        }
      }
    }
  }

  @Nullable
  private String getResourceNameSafe(
      @NotNull Object obj,
      @NotNull ResourceNameRequestSource source)
  {
    if (obj == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (source == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    // Any Throwable from subclass naming code becomes a null name, so naming failures never break
    // counting or reporting.
    try {
      return getResourceName(obj, source);
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Tells getResourceName whether the name is wanted for a close or for reporting the longest-open
   * resource.
   */
  public static enum ResourceNameRequestSource {

    CLOSE,

    OTHER;
  }
}

/*
 * Turns a bit mask into readable text from a list of named bits. Modes come either from a map of
 * bit to name, sorted by bit value, or directly in the order given. The constructor rejects
 * overlapping bits and records their union, which describe uses to report bits no mode names. Two
 * shared instances are built at class load: one from ProfilingModesExt and one from PlatformInfo
 * snapshot flags.
 */
package com.alvero.util;

import com.alvero.PlatformInfo;
import com.alvero.api.ProfilingModesExt;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MaskPresentation {
  private final Mode[] modes;
  /**
   * Union of all mode bits; describe uses it to find bits with no name.
   */
  private final long knownMask;

  public MaskPresentation(@NotNull final HashMap bitNames) {
    this(toModes(bitNames));
  }

  public MaskPresentation(@NotNull final Mode... modes) {
    if (modes == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    Asserts.arrayFilled(modes);
    if (modes.length == 0) Asserts.fail();
    this.modes = modes;
    long mask = 0;
    for (final Mode mode : modes) {
      // Overlap is rejected, so each set bit is named by at most one mode; for example, modes 0x3
      // and 0x2 together throw.
      if ((mask & mode.bit) != 0) {
        throw new IllegalArgumentException("intersecting masks are not allowed");
      }
      mask |= mode.bit;
    }
    knownMask = mask;
  }

  /**
   * Names appear in modes order, each followed by a space. For example, with modes A=1 and B=4,
   * describe(7) gives "A B UNKNOWN=2", because 7 & ~5 = 2.
   */
  public String describe(final long bits) {
    if (bits == 0) return "mask=0";
    final StringBuilder sb = new StringBuilder();
    for (final Mode mode : modes) {
      if ((bits & mode.bit) != 0) {
        sb.append(mode.name);
        sb.append(' ');
      }
    }
    final long unknownBits = bits & ~knownMask;
    if (unknownBits != 0) {
      sb.append("UNKNOWN=");
      sb.append(unknownBits);
    }
    return sb.toString();
  }

  @NotNull
  private static Mode[] toModes(@NotNull final HashMap bitNames) {
    if (bitNames == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    final ArrayList list = new ArrayList();
    for (final Iterator i = bitNames.entrySet().iterator(); i.hasNext();) {
      final Map.Entry entry = (Map.Entry) i.next();
      list.add(new Mode((String) entry.getValue(), (Long) entry.getKey()));
    }
    
    Collections.sort(list, new Comparator<Mode>() {
      @Override
      public int compare(Mode o1, Mode o2) {
        return Util.compareLong(o1.bit, o2.bit);
      }
    });

    return (Mode[]) list.toArray(new Mode[list.size()]);
  }

  public static final class Mode {
    private final String name;
    private final long bit;

    public Mode(String name, long bit) {
      this.name = name;
      this.bit = bit;
    }

    /**
     * True when any bit of this mode appears in mask, not only when all of them do.
     */
    public boolean matches(long mask) {
      return (mask & bit) != 0;
    }
  }

  /**
   * Built during class initialization, so overlapping flags in either list would make loading this
   * class fail.
   */
  public static final MaskPresentation PRESENTATION = new MaskPresentation(ProfilingModesExt.getMaskPresentation());

  public static final MaskPresentation EXTENDED = new MaskPresentation(
    new Mode("WITH_HEAP", PlatformInfo.snapshotWithHeap),
    new Mode("WITH_TRACING_RESULTS", PlatformInfo.snapshotWithCpuTracingResults),
    new Mode("HPROF", PlatformInfo.snapshotHprof),
    new Mode("ON_SHUTDOWN", PlatformInfo.snapshotOnShutdown),
    new Mode("OIDS_ARE_INDICES", PlatformInfo.snapshotOidsAreIndices),
    new Mode("ON_EVENT", PlatformInfo.snapshotOnEvent),
    new Mode("EXTRACTED_PERFORMANCE", PlatformInfo.snapshotExtractedPerformance),
    new Mode("AGENT_ATTACHED", PlatformInfo.snapshotAgentAttached),
    new Mode("AGENT_LOADED_ON_START", PlatformInfo.snapshotAgentLoadedOnStart)
  );
}

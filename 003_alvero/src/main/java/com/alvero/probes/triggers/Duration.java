package com.alvero.probes.triggers;

/**
 * A time span of a trigger setting. Its serialized form is the number followed by the unit suffix,
 * for example "30s", "5m" or "1h"; a number without a suffix is read as seconds.
 */
public final class Duration {
  public enum Unit {
    MILLISECONDS("ms", 1L),
    SECONDS("s", 1000L),
    /**
     * Milliseconds per unit, which getMilliseconds multiplies by; for example "5m" gives 300000.
     */
    MINUTES("m", 60 * 1000L),
    HOURS("h", 60 * 60 * 1000L);

    private final String mySuffix;
    private final long myMilliseconds;

    Unit(String suffix, long milliseconds) {
      mySuffix = suffix;
      myMilliseconds = milliseconds;
    }
  }

  /**
   * Zero seconds, which serializes as "0s".
   */
  public static final Duration ZERO = new Duration(0);

  private final long myValue;
  private final Unit myUnit;

  /**
   * @param seconds the span in seconds
   */
  public Duration(long seconds) {
    this(seconds, Unit.SECONDS);
  }

  public Duration(long value, Unit unit) {
    if (unit == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    myValue = value;
    myUnit = unit;
  }

  /**
   * Reads the form {@link #getSerialized()} writes. A bad number throws NumberFormatException.
   */
  public Duration(String serialized) {
    if (serialized == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    String s = serialized.trim();
    Unit unit = Unit.SECONDS;
    // "ms" is looked at before "m" and "s", which it ends and starts with.
    for (Unit u : new Unit[]{Unit.MILLISECONDS, Unit.SECONDS, Unit.MINUTES, Unit.HOURS}) {
      if (s.endsWith(u.mySuffix)) {
        unit = u;
        // Only one suffix is cut off, and the trim afterwards lets "5 m" parse as five minutes.
        s = s.substring(0, s.length() - u.mySuffix.length());
        break;
      }
    }
    // A string that is only a suffix, such as "ms", leaves an empty string and throws
    // NumberFormatException. A negative value such as "-5s" is accepted.
    myValue = Long.parseLong(s.trim());
    myUnit = unit;
  }

  public long getMilliseconds() {
    // A product beyond the long range wraps around.
    return myValue * myUnit.myMilliseconds;
  }

  public String getSerialized() {
    return myValue + myUnit.mySuffix;
  }
}

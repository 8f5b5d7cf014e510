/*
 * Renders a millisecond count through one of three shared instances: HH_MM_SS and HH_MM_SS_ms
 * delegate to the static helper, the latter adding a millisecond part, while RAW_MS hands the
 * number to the writer unchanged. The helper splits whole seconds into days, hours, minutes and
 * seconds.
 */
package com.alvero.probes.triggers.macros;

public abstract class DurationFormatter {
    public static final DurationFormatter HH_MM_SS = new DurationFormatter() {
        @Override
        public void format(Writer out, long ms) {
            format(out, ms, false);
        }
    };

    public static final DurationFormatter HH_MM_SS_ms = new DurationFormatter() {
        @Override
        public void format(Writer out, long ms) {
            format(out, ms, true);
        }
    };

    public static final DurationFormatter RAW_MS = new DurationFormatter() {
        @Override
        public void format(Writer out, long ms) {
            out.write(ms);
        }
    };

    /**
     * Private, so no subclasses exist beyond the three constants above.
     */
    private DurationFormatter() {
    }

    public abstract void format(Writer out, long ms);

    static void format(Writer out, long ms, final boolean addMs) {
        long n = ms / 1000L;
        long days = n / 86400L;
        // Example: 90061000 ms gives n = 90061, one day, then 1 hour, 1 minute and 1 second,
        // written as 1, " day ", 1, ":0", 1, ":0", 1.
        n -= days * 3600L * 24L;
        long hours = n / 3600L;
        n -= hours * 3600L;
        long minutes = n / 60L;
        n -= minutes * 60L;
        long seconds = n;
        if (days != 0) {
            out.write(days);
            out.write(days == 1 ? " day " : " days ");
        }
        if (hours != 0) {
            out.write(hours);
            out.write(minutes < 10L ? ":0" : ":");
            out.write(minutes);
            out.write(seconds < 10L ? ":0" : ":");
            out.write(seconds);
        }
        else {
            // Without hours, minutes are not padded: 125000 ms writes 2, ":0", 5.
            out.write(minutes);
            out.write(seconds < 10L ? ":0" : ":");
            out.write(seconds);
        }
        if (addMs) {
            out.write(".");
            long millis = ms % 1000L;
            // Pads the millisecond part to three digits: 7 is preceded by "00", 45 by "0".
            if (millis < 10L) {
                out.write("00");
            }
            else if (millis < 100) {
                out.write("0");
            }
            out.write(millis);
        }
    }
}

/*
 * Answers HTTP requests for the agent's HTML summary page: any path other than "/" is redirected
 * to the root URL, and the root path gets a freshly built page. processRequest reads the agent
 * capability and status bits, session data and the static telemetry snapshot in TelemetryValues,
 * then writes the page as rows of sections. Each section is produced by keyValueTableBegin, any
 * number of keyValueTableAppend calls and keyValueTableEnd, in that order, because Begin opens a
 * cell and an inner table that End closes. The format helpers map negative or not-yet-collected
 * values to "unknown". The JVM description is computed once in the constructor and reused for
 * every request.
 */
package com.alvero.runtime;

import com.alvero.api.ProfilingModesExt;
import com.alvero.PlatformInfo;
import com.alvero.probes.triggers.TelemetryValues;
import com.alvero.util.TextUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class HTTPRequestProcessor implements HTTPServer.RequestProcessor {
    /**
     * "###.#" prints at most one fraction digit and drops a zero fraction, so 1.5 gives "1.5" and
     * 2.0 gives "2"; all three formatters are static and shared by every request.
     */
    private static final DecimalFormat ONE_DECIMAL_DIGIT_FORMAT = new DecimalFormat("###.#");
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getIntegerInstance(Locale.US);
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy hh:mm:ss a Z", Locale.US);
    private final String myJVMName;

    public HTTPRequestProcessor() {
        // Joins the non-empty VM name, version, VM version and VM info with "; ", so the parts
        // "A", "", "B" give "A; B"; if all are empty the description becomes "unknown".
        StringBuilder builder = new StringBuilder(256);
        append(builder, getSystemProperty("java.vm.name"));
        append(builder, getSystemProperty("java.version"));
        String vmVersion = getSystemProperty("java.vm.version");
        // A VM version equal to "2.4" is left out of the description; other values are kept.
        if (!"2.4".equals(vmVersion)) {
            append(builder, vmVersion);
        }

        append(builder, getSystemProperty("java.vm.info"));
        this.myJVMName = builder.length() != 0 ? builder.toString() : "unknown";
    }

    private static String getSystemProperty(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            try {
                // A SecurityException or other failure from System.getProperty yields an empty
                // string, and a missing property is mapped through nullToEmpty, so the "Version"
                // row never receives null, which keyValueTableAppend rejects.
                String value = System.getProperty(name);
                return TextUtil.nullToEmpty(value);
            } catch (Exception e) {
                return "";
            }
        }
    }

    public boolean processRequest(HTTPServer.HTTPRequest request, HTTPServer.HTTPResponse response) throws Exception {
        if (request == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (response == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else if (!request.getPath().equals("/")) {
            String fullURL = request.getFullURL("/");
            response.myLocation = fullURL;
            response.write(HTTPServer.Status.MOVED, HTTPServer.ContentType.TEXT_PLAIN_UTF8, "Moved to " + fullURL);
            return true;
        } else {
            String agentMode;
            if ((Callback.getCapabilities() & Agent.CAPABILITY_ATTACHED_AGENT) != 0L) {
                agentMode = "Attached";
            } else {
                agentMode = "Loaded on start";
            }

            long status = Callback.getStatus();
            // The nested conditionals show only the first matching mode, in the order tracing,
            // sampling, call counting, so when several bits are set the earlier mode wins;
            // allocation recording below uses the same scheme with exact stacks, then sampled
            // stacks, then object counting.
            String cpuProfiling = ProfilingModesExt.isCPUTracing(status) ? "running (tracing)" : (ProfilingModesExt.isCPUSampling(status) ? "running (sampling)" : (ProfilingModesExt.isCPUCallCounting(status) ? "running (call counting)" : "off"));
            String allocationRecording = ProfilingModesExt.isAllocationRecordingExactStacks(status) ? "running (exact stacks)" : (ProfilingModesExt.isAllocationRecordingSampledStacks(status) ? "running (sampled stacks)" : (ProfilingModesExt.isAllocationRecordingObjectCounting(status) ? "running (object counting)" : "off"));
            String title = Core.ourSessionName + " - " + PlatformInfo.AGENT_VERSION;
            StringBuilder builder = new StringBuilder();
            // Holds the rest of the style sheet, closes the head and opens the body and the main
            // table; the footer appended at the end closes that table, the body and the document.
            // Only the title is escaped; this block is inserted as is.
            String styleAndHeader = "body {\nfont: 13px helvetica,arial,sans-serif;\n}\ntable.main  {\nwidth: 100%;\nmax-width: 1200px;\nmargin: auto;\n}\ntd.pad {\nvertical-align: top;\npadding: 10px;\n}\n.key {\ntext-align: right;\nvertical-align: top;\n}\n.hide {\nvisibility: hidden;\n}\nh1, h2, .hint {\ntext-align: center;\n}\n.hint {\ncolor: #555\n}\n.key, .value {\nmin-width: 130px;\n}\n.pad table {\nwidth: 100%;\n}\n</style>\n</head>\n<body>\n<h1>Example Java Profiler Agent Summary</h1>\n<p class='hint'>Note: this page is for information purposes only. Use the <a href='" + "https://profiler.example/docs/java/help/connect.jsp" + "'>profiler UI</a> to control profiling and get the results.</p>\n<table class='main'>\n";
            builder.append("<!DOCTYPE html>\n<html>\n<head>\n<title>" + TextUtil.escapeXml(title) + "</title>\n<style>\n" + styleAndHeader);
            builder.append("<tr>");
            // Colspan 2 here plus the single-column activities section gives three columns,
            // matching the three sections in each later row and the colspan 3 of the footer.
            keyValueTableBegin(builder, "Runtime & Agent", 2);
            keyValueTableAppend(builder, "Session name", Core.ourSessionName);
            keyValueTableAppend(builder, "Java Virtual Machine", this.myJVMName);
            keyValueTableAppend(builder, "PID", String.valueOf(Callback.getPID()));
            // A start time of zero or less is shown as "unknown" by formatDate.
            keyValueTableAppend(builder, "Start", this.formatDate(Core.ourStartTimeMs));
            keyValueTableAppend(builder, "Uptime", formatDuration(Callback.getUptimeMs()));
            keyValueTableAppend(builder, "Agent version", PlatformInfo.AGENT_VERSION);
            keyValueTableAppend(builder, "Agent mode", agentMode);
            keyValueTableEnd(builder);
            keyValueTableBegin(builder, "Profiling Activities", 1);
            keyValueTableAppend(builder, "CPU profiling", cpuProfiling);
            keyValueTableAppend(builder, "Allocation recording", allocationRecording);
            keyValueTableAppend(builder, "Stack telemetry", ProfilingModesExt.isStackTelemetry(status) ? "running" : "off");
            keyValueTableAppend(builder, "Monitor profiling", ProfilingModesExt.isMonitorProfiling(status) ? "running" : "off");
            keyValueTableAppend(builder, "Exception telemetry", ProfilingModesExt.isExceptionTelemetry(status) ? "running" : "off");
            keyValueTableEnd(builder);
            builder.append("</tr>");
            builder.append("<tr>");
            keyValueTableBegin(builder, "Heap Memory", 1);
            // Memory figures come from the last telemetry snapshot and stay "unknown" until
            // TelemetryValues.ourOnceUpdated is set; they are not sampled per request.
            keyValueTableAppend(builder, "Used", formatMemory(TelemetryValues.ourHeapMemoryUsed));
            keyValueTableAppend(builder, "Allocated", formatMemory(TelemetryValues.ourHeapMemoryCommitted));
            keyValueTableAppend(builder, "Limit", formatMemory(TelemetryValues.ourHeapMemoryMax));
            keyValueTableEnd(builder);
            keyValueTableBegin(builder, "Non-Heap Memory", 1);
            keyValueTableAppend(builder, "Used", formatMemory(TelemetryValues.ourNonHeapMemoryUsed));
            keyValueTableAppend(builder, "Allocated", formatMemory(TelemetryValues.ourNonHeapMemoryCommitted));
            keyValueTableAppend(builder, "Limit", formatMemory(TelemetryValues.ourNonHeapMemoryMax));
            keyValueTableEnd(builder);
            keyValueTableBegin(builder, "Garbage Collector", 1);
            keyValueTableAppend(builder, "Collections", formatNonNegative(TelemetryValues.ourGCTotalCollectionCount));
            // formatDuration checks only for a negative value, not ourOnceUpdated, so the GC time
            // is shown even before the first telemetry update.
            keyValueTableAppend(builder, "Time", formatDuration(TelemetryValues.ourGCTotalCollectionTimeMs));
            keyValueTableEnd(builder);
            builder.append("</tr>");
            builder.append("<tr>");
            keyValueTableBegin(builder, "Classes", 1);
            keyValueTableAppend(builder, "Currently loaded", formatNonNegative(TelemetryValues.ourLoadedClassCount));
            keyValueTableAppend(builder, "Total unloaded", formatNonNegative(TelemetryValues.ourUnloadedClassCount));
            keyValueTableEnd(builder);
            keyValueTableBegin(builder, "Threads", 1);
            keyValueTableAppend(builder, "Currently live", formatNonNegative(TelemetryValues.ourLiveThreadCount));
            keyValueTableAppend(builder, "Currently live daemons", formatNonNegative(TelemetryValues.ourDaemonThreadCount));
            keyValueTableAppend(builder, "Peak", formatNonNegative(TelemetryValues.ourPeakThreadCount));
            keyValueTableAppend(builder, "Total created", formatNonNegative(TelemetryValues.ourCreatedThreadCount));
            keyValueTableEnd(builder);
            keyValueTableBegin(builder, "Operating System", 1);
            keyValueTableAppend(builder, "Name", PlatformInfo.osName);
            keyValueTableAppend(builder, "Version", getSystemProperty("os.version"));
            keyValueTableAppend(builder, "Architecture", PlatformInfo.osArch);
            int processorCount = TelemetryThread.ourProcessorCount;
            // A processor count of zero or less is turned into -1, so formatNonNegative prints
            // "unknown" instead of 0.
            keyValueTableAppend(builder, "Processors", formatNonNegative(processorCount > 0 ? processorCount : -1L));
            keyValueTableEnd(builder);
            builder.append("</tr>");
            builder.append("<tr>");
            // The footer spans all three columns and holds a form that submits to "/", so the
            // reload button requests the page again.
            builder.append("<td colspan='3' class='pad' style='text-align:center'><form action='/'>\nLast updated: ");
            builder.append(this.formatDate(System.currentTimeMillis()));
            builder.append(" <input type='submit' value=' Reload page '>\n</form></td>\n</tr>\n</table>\n</body>\n</html>\n");
            response.write(HTTPServer.Status.OK, HTTPServer.ContentType.TEXT_HTML_UTF8, builder.toString());
            return true;
        }
    }

    /**
     * Opens a table cell with an escaped h2 caption and starts its inner table; the colspan
     * attribute is written only when the span is greater than 1.
     */
    private static void keyValueTableBegin(StringBuilder builder, String caption, int colspan) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (caption == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else {
            if (colspan > 1) {
                builder.append("<td class='pad' colspan='").append(colspan).append("'>");
            } else {
                builder.append("<td class='pad' >");
            }

            builder.append("<h2>").append(TextUtil.escapeXml(caption)).append("</h2>");
            builder.append("<table>");
        }
    }

    /**
     * Adds one row to the table opened by keyValueTableBegin, with the escaped key followed by a
     * colon and the escaped value; null values are rejected, so callers must map missing data to
     * "unknown" or an empty string first.
     */
    private static void keyValueTableAppend(StringBuilder builder, String key, String value) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (key == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else if (value == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        } else {
            builder.append("<tr>");
            builder.append("<td class='key'>").append(TextUtil.escapeXml(key)).append(":</td>");
            builder.append("<td class='value'>").append(TextUtil.escapeXmlWithBreaks(value)).append("</td>");
            builder.append("</tr>");
        }
    }

    /**
     * Closes the inner table and then the cell, in that order, matching what keyValueTableBegin
     * opened.
     */
    private static void keyValueTableEnd(StringBuilder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            builder.append("</table>");
            builder.append("</td>");
        }
    }

    /**
     * Gives "unknown" until the telemetry has been updated once or for negative values; otherwise
     * it uses US digit grouping, so 1234567 becomes "1,234,567".
     */
    private static String formatNonNegative(long value) {
        String result = "unknown";
        if (TelemetryValues.ourOnceUpdated && value >= 0L) {
            result = format(value);
        }

        return result;
    }

    /**
     * Truncates to whole seconds and then splits into days, hours, minutes and seconds. For
     * example, 90061000 ms gives 90061 s, which is 1 day plus 3661 s, then 1 hour plus 61 s, then
     * 1 minute and 1 second, so "1d 1h 1m 1s". Once a larger unit is printed, every smaller unit
     * except seconds is printed too: 3600000 ms gives "1h 0m". Anything under a second gives "0s".
     */
    private static String formatDuration(long durationMs) {
        String result = "unknown";
        if (durationMs < 0L) {
            return result;
        } else {
            durationMs /= 1000L;
            long days = durationMs / 86400L;
            long dayRemainder = durationMs - days * 3600L * 24L;
            long hours = dayRemainder / 3600L;
            long hourRemainder = dayRemainder - hours * 3600L;
            long minutes = hourRemainder / 60L;
            long seconds = hourRemainder - minutes * 60L;
            StringBuilder builder = new StringBuilder();
            if (days != 0L) {
                builder.append(days);
                builder.append('d');
            }

            if (hours != 0L || days != 0L) {
                spaceSeparator(builder);
                builder.append(hours);
                builder.append('h');
            }

            if (minutes != 0L || hours != 0L || days != 0L) {
                spaceSeparator(builder);
                builder.append(minutes);
                builder.append('m');
            }

            // Zero seconds are dropped unless nothing else was written, so a zero duration still
            // prints "0s".
            if (seconds > 0L || builder.length() == 0) {
                spaceSeparator(builder);
                builder.append(seconds);
                builder.append('s');
            }

            result = builder.toString();
            return result;
        }
    }

    /**
     * Adds a space only when the builder already holds text, so the first unit gets no leading
     * space.
     */
    private static void spaceSeparator(StringBuilder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            if (builder.length() != 0) {
                builder.append(' ');
            }

        }
    }

    private static String formatMemory(long bytes) {
        String result = "unknown";
        // Picks the largest unit whose bound the value is under: 1 gives "1 byte", 500 gives "500
        // bytes" and 1536 gives "1.5 KB". KB and MB values above 10 lose their fraction in
        // roundAbove10, while GB values keep one fraction digit.
        if (TelemetryValues.ourOnceUpdated && bytes >= 0L) {
            if (bytes == 1L) {
                result = "1 byte";
            } else {
                int kilobyte = 1024;
                if (bytes < kilobyte) {
                    result = formatWithOneDecimalDigit(bytes, " bytes");
                } else {
                    int megabyte = PlatformInfo.megabyte;
                    if (bytes < megabyte) {
                        double kilobytes = roundAbove10(bytes, kilobyte);
                        result = formatWithOneDecimalDigit(kilobytes, " KB");
                    } else {
                        int gigabyte = 1073741824;
                        if (bytes < gigabyte) {
                            double megabytes = roundAbove10(bytes, megabyte);
                            result = formatWithOneDecimalDigit(megabytes, " MB");
                        } else {
                            result = formatWithOneDecimalDigit(bytes / (double) gigabyte, " GB");
                        }
                    }
                }
            }
        }

        return result;
    }

    private static String format(long value) {
        return NUMBER_FORMAT.format(value);
    }

    private static String formatWithOneDecimalDigit(double value, String suffix) {
        if (suffix == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        } else {
            return ONE_DECIMAL_DIGIT_FORMAT.format(value) + suffix;
        }
    }

    /**
     * Times of zero or less give "unknown"; other times are formatted with the month name, a
     * 12-hour clock with AM/PM and the zone offset.
     */
    private String formatDate(long timeMs) {
        String result = "unknown";
        if (timeMs > 0L) {
            result = DATE_FORMAT.format(new Date(timeMs));
        }

        return result;
    }

    /**
     * Values above 10 are truncated toward zero, so 15500 bytes over a 1024 divisor gives about
     * 15.14 and then 15.0, shown as "15". Exactly 10.0 and smaller values keep their fraction.
     */
    private static double roundAbove10(long value, double divisor) {
        double result = value / divisor;
        if (result > 10.0D) {
            result = (int) result;
        }

        return result;
    }

    /**
     * Null or empty parts are skipped, and the "; " separator goes only between parts that are
     * present, never before the first one.
     */
    private static void append(StringBuilder builder, String part) {
        if (builder == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else if (TextUtil.isNullOrEmpty(part)) {
        } else {
            if (builder.length() != 0) {
                builder.append("; ");
            }

            builder.append(part);
        }
    }
}

/*
 * Turns a byte count into text in a unit chosen once at construction: plain bytes, KB, MB, GB, or
 * a percentage of a maximum. The constructor maps the format name to a divisor and a unit suffix.
 * format then writes the scaled number to the Writer, optionally followed by that suffix.
 */
package com.alvero.probes.triggers.macros;

public class MemoryFormatter {

  public static final String KB = "KB";
  public static final String MB = "MB";
  public static final String GB = "GB";
  public static final String PERCENT = "%";

  public MemoryFormatter(String format) {
    if (KB.equals(format)) {
      myRatio = 1024L;
      myUnit = " KB";
    } else if (MB.equals(format)) {
      myRatio = 1024L * 1024L;
      myUnit = " MB";
    } else if (GB.equals(format)) {
      myRatio = 1024L * 1024L * 1024L;
      myUnit = " GB";
    } else if (PERCENT.equals(format)) {
      // Zero marks percentage mode; format tests for it first, so this ratio is never used as a
      // divisor.
      myRatio = 0;
      myUnit = " %";
    } else {
      // Any other format, including null, falls back to plain bytes.
      myRatio = 1;
      myUnit = " B";
    }
  }

  public void format(Writer writer, long bytes, long maxBytes) {
    format(writer, bytes, maxBytes, false);
  }

  public void format(Writer writer, long bytes, long maxBytes, boolean appendUnit) {
    // Plain bytes are written as the whole long, with no decimals.
    if (myRatio == 1) {
      writer.write(bytes);
    } else if (myRatio == 0) {
      // A non-positive maximum cannot give a percentage, so the text "undefined" is written
      // instead of dividing.
      if (maxBytes <= 0) {
        writer.write("undefined");
      } else {
        // Example: 512 bytes of 2048 gives 100*512/2048, written as 25.00.
        writer.write(String.format("%1$.2f", (double) (100L * bytes) / maxBytes));
      }
    } else {
      // Example: MB with 1572864 bytes gives 1.5; the decimal separator follows the default
      // locale.
      writer.write(String.format("%1$.1f", 1.0 * bytes / myRatio));
    }
    if (appendUnit) {
      writer.write(myUnit);
    }
  }

  private final long myRatio;
  private final String myUnit;
}

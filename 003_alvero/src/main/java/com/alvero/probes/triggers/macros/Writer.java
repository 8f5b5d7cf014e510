/*
 * Abstract text sink for macro output. Subclasses supply write(String) and endMessage, and the
 * final overloads turn longs and throwables into strings. A throwable prints like a standard stack
 * trace: each cause's frames that match the enclosing trace collapse into "... n more".
 */
package com.alvero.probes.triggers.macros;

public abstract class Writer {

  public abstract void write(String s);

  public final void write(long value) {
    write(String.valueOf(value));
  }

  // Keeps a char argument from silently widening to write(long)
  @SuppressWarnings("unused")
  final void write(char c) {
    throw new UnsupportedOperationException();
  }

  public abstract void endMessage();

  public final void write(Throwable e) {
    // A null throwable writes "null" and a newline, so callers need no null check.
    if (e == null) {
      write("null\n");
      return;
    }
    write(e.toString());
    write("\n");
    StackTraceElement[] trace = e.getStackTrace();
    for (StackTraceElement stackTraceElement : trace) {
      write("\tat ");
      write(stackTraceElement.toString());
      write("\n");
    }

    Throwable cause = e.getCause();
    if (cause != null) {
      printStackTraceAsCause(cause, trace);
    }
  }

  private void printStackTraceAsCause(Throwable e, StackTraceElement[] causedTrace) {
    // Compute number of frames in common between this and caused
    StackTraceElement[] trace = e.getStackTrace();
    // Walks both traces from the outermost frame inward while frames match, leaving m at the
    // cause's last unshared frame. Example: a 5-frame cause whose last 3 frames match gives m = 1,
    // so frames 0 and 1 print, then "... 3 more".
    int m = trace.length - 1;
    int n = causedTrace.length - 1;
    while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
      m--;
      n--;
    }
    int framesInCommon = trace.length - 1 - m;

    write("Caused by: ");
    write(e.toString());
    write("\n");
    for (int i = 0; i <= m; i++) {
      write("\tat ");
      write(trace[i].toString());
      write("\n");
    }
    if (framesInCommon != 0) {
      write("\t... ");
      write(framesInCommon);
      write(" more");
      write("\n");
    }

    // Recurse if we have a cause
    Throwable ourCause = e.getCause();
    // Each cause is compared with its own direct enclosing trace, not with the top-level one.
    if (ourCause != null)
      printStackTraceAsCause(ourCause, trace);
  }
}

/*
 * Drains a stream line by line on its own thread, writing each line to the agent log with a "[UI]
 * " prefix. The daemon flag, set before the thread can start, keeps it from holding the JVM open.
 * Reading ends at end of stream, and an IOException ends it silently.
 */
package com.alvero.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class MyProcessOutputReader extends Thread {
  private final BufferedReader myReader;

  public MyProcessOutputReader(final InputStream inputStream, final String name) {
    super(name);
    if (inputStream == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");
    if (name == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    myReader = new BufferedReader(new InputStreamReader(inputStream));
    setDaemon(true);
  }

  public void run() {
    try {
      String line;
      while ((line = myReader.readLine()) != null) {
        Callback.messageToLogFile("[UI] " + line);
      }
    } catch (final IOException ignored) {
    }
  }
}

package com.alvero.probes.triggers.macros;

/**
 * Collects the pieces of one message and hands over the whole message when it ends.
 */
public abstract class BufferedWriter extends Writer {
  private final StringBuilder myBuffer = new StringBuilder();

  public abstract void writeEntireMessage(String message);

  public void write(String s) {
    myBuffer.append(s);
  }

  public void endMessage() {
    String message = myBuffer.toString();
    // Cleared before the handoff, so the buffer is empty even if writeEntireMessage throws, and
    // anything it writes starts a new message.
    myBuffer.setLength(0);
    writeEntireMessage(message);
  }
}

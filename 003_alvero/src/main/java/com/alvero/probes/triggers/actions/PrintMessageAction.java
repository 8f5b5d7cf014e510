/*
 * Prints a macro-expanded message on each firing to one destination chosen by myOutput: standard
 * output, standard error, the messages table, the agent log, or a UTF-8 file opened for appending.
 * actionPerformed picks the writer on the first firing and keeps it, so later changes to myOutput
 * do not affect that instance. The nested writer classes implement the Writer callbacks, and
 * expandMacros drives whichever writer was picked.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.builtin.Messages;
import com.alvero.probes.triggers.UILabel;
import com.alvero.probes.triggers.UILabelMessage;
import com.alvero.probes.triggers.macros.BufferedWriter;
import com.alvero.probes.triggers.macros.MacroProcessor;
import com.alvero.probes.triggers.macros.Writer;
import com.alvero.runtime.Callback;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class PrintMessageAction extends Action {

  @UILabelMessage
  @UILabel("Message text")
  public String myMessage;

  /**
   * Any value other than the four keywords or an empty string is treated as a file path.
   */
  @UILabel("Output file path, or one of 'stdout', 'stderr', 'messages', 'agentlog'")
  public String myOutput;

  {
    // Instance initializer that runs for both constructors, so the no-argument form starts with an
    // empty message and stdout.
    myMessage = "";
    myOutput = "stdout";
  }

  public PrintMessageAction() {
  }

  /**
   * Builds an action that prints the given template to standard output.
   */
  public PrintMessageAction(String message) {
    myMessage = message;
    myOutput = "stdout";
  }

  /**
   * Like AlarmAction, this asks MacroProcessor whether myMessage needs call parameters.
   */
  @Override
  public boolean paramsNeeded() {
    return MacroProcessor.paramsNeeded(myMessage);
  }

  private Writer myWriter;

  public void actionPerformed(Object thisObject,
                              Class targetClass,
                              String targetMethodName,
                              String targetMethodSignature,
                              String targetParameterTypes,
                              Object[] targetParams,
                              Object targetReturnValue,
                              Throwable targetException) {
    // The lock covers writer creation, the processor cache and the output, so concurrent firings
    // do not mix pieces of different messages in one writer.
    synchronized (this) {
      if (myWriter == null) {
        // An empty output setting falls back to stdout, the same as the default.
        if ("stdout".equals(myOutput) || "".equals(myOutput)) {
          myWriter = new StdoutWriter();
        } else if ("stderr".equals(myOutput)) {
          myWriter = new StderrWriter();
        } else if ("messages".equals(myOutput)) {
          myWriter = new MessagesTableWriter();
        } else if ("agentlog".equals(myOutput)) {
          myWriter = new LogFileWriter();
        } else {
          // Opening is deferred: FileWriter creates the stream on its first write, so a bad path
          // surfaces only then, as a logged error.
          myWriter = new FileWriter();
        }
      }

      MacroProcessor macroProcessor = getMacroProcessor(myMessage);
      macroProcessor.expandMacros(myWriter,
                                  thisObject,
                                  targetClass,
                                  targetMethodName, targetMethodSignature, targetParameterTypes, targetParams, targetReturnValue, targetException);
    }
  }

  /**
   * A non-static inner class, because it reads myOutput from the enclosing action for both the
   * path and the error text.
   */
  private final class FileWriter extends Writer {
    private OutputStreamWriter myStream;

    public void write(String s) {
      try {
        // Opened once, in append mode, with a UTF-8 encoder over a buffer. If opening throws,
        // myStream stays null and the next write tries again.
        if (myStream == null) {
          myStream = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(myOutput, true)), "utf-8");
        }
        myStream.write(s);
      } catch (IOException e) {
        Callback.messageToLogFile("Cannot write to file " + myOutput + ": " + Callback.getExceptionStackTrace(e));
      }
    }

    /**
     * Adds a newline and flushes, so each message reaches the file in full even though the stream
     * is buffered.
     */
    public void endMessage() {
      // the file could not be opened; the failure is already logged
      if (myStream == null) {
        return;
      }
      try {
        myStream.write("\n");
        myStream.flush();
      } catch (IOException e) {
        Callback.messageToLogFile("Cannot write to file " + myOutput + ": " + Callback.getExceptionStackTrace(e));
      }
    }
  }

  /**
   * Stateless, hence static: each piece goes straight to stderr, and a newline ends the message.
   */
  private static final class StderrWriter extends Writer {
    public void write(String s) {
      Callback.messageToStderr(s);
    }

    public void endMessage() {
      Callback.messageToStderr("\n");
    }
  }

  /**
   * Stateless, hence static: each piece goes straight to stdout, and a newline ends the message.
   */
  private static final class StdoutWriter extends Writer {
    public void write(String s) {
      Callback.messageToStdout(s);
    }

    public void endMessage() {
      Callback.messageToStdout("\n");
    }
  }

  /**
   * Receives the whole expanded message at once and posts it to the messages table under
   * "Trigger", where AlarmAction uses "Alarm".
   */
  private static final class MessagesTableWriter extends BufferedWriter {
    public void writeEntireMessage(String message) {
      Messages.message("Trigger", message, "");
    }
  }

  /**
   * Same buffered shape as MessagesTableWriter, but the complete message goes to the agent log
   * file.
   */
  private static final class LogFileWriter extends BufferedWriter {
    public void writeEntireMessage(String message) {
      Callback.messageToLogFile(message);
    }
  }
}

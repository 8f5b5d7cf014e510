/*
 * Expands the message template with the intercepted call's context and writes the text to a
 * destination chosen by myOutput. The first firing turns that string into one of five writers,
 * which is kept afterwards; the base class's cached MacroProcessor then feeds text into it. The
 * plain writers forward each piece and end the message with a newline, while the BufferedWriter
 * subclasses implement writeEntireMessage instead.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.PlatformInfo;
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

/**
 * Prints a message
 */
public final class PrintMessageAction extends Action {
  @UILabel("Message text")
  @UILabelMessage
  public String myMessage;

  @UILabel("Output file path, or one of 'stdout', 'stderr', 'messages', 'agentlog'")
  public String myOutput;
  /**
   * Created lazily under the instance lock and never replaced, so changing myOutput after the
   * first firing does not redirect output.
   */
  private Writer myWriter;

  public PrintMessageAction() {
    myMessage = "";
    myOutput = "stdout";
  }

  public PrintMessageAction(String message) {
    myMessage = message;
    myOutput = "stdout";
  }

  public boolean paramsNeeded() {
    return MacroProcessor.paramsNeeded(myMessage);
  }

  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParams, Object returnValue, Throwable e) {
    // Holding the monitor serializes writer setup, the macro cache lookup and the expansion, so
    // concurrent firings cannot interleave their text in one writer.
    synchronized (this) {
      if (myWriter == null) {
        // An empty output string falls back to stdout. Any value that matches none of the keywords
        // is treated as a file path: for example, "trace.log" is appended to.
        if ("stdout".equals(myOutput) || ("".equals(myOutput))) {
          myWriter = new StdoutWriter();
        } else if ("stderr".equals(myOutput)) {
          myWriter = new StderrWriter();
        } else if ("messages".equals(myOutput)) {
          myWriter = new MessagesTableWriter();
        } else if ("agentlog".equals(myOutput)) {
          myWriter = new LogFileWriter();
        } else {
          myWriter = new FileWriter();
        }
      }
      MacroProcessor macroProcessor = getMacroProcessor(myMessage);
      macroProcessor.expandMacros(myWriter, object, aClass, methodName, methodSignature, paramsClasses, methodParams, returnValue, e);
    }
  }

  private static final class StdoutWriter extends Writer {
    public void write(String s) {
      Callback.messageToStdout(s);
    }

    public void endMessage() {
      Callback.messageToStdout("\n");
    }
  }

  private static final class StderrWriter extends Writer {
    public void write(String s) {
      Callback.messageToStderr(s);
    }

    public void endMessage() {
      Callback.messageToStderr("\n");
    }
  }

  private static final class MessagesTableWriter extends BufferedWriter {
    public void writeEntireMessage(String s) {
      Messages.message("Trigger", s, "");
    }
  }

  private final class FileWriter extends Writer {
    private OutputStreamWriter myStream;

    public void write(String s) {
      try {
        if (myStream == null) {
          // Opened lazily in append mode, so existing content is kept; if opening fails, the error
          // is logged and myStream stays null, so the next write tries again.
          myStream = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(myOutput, true)), PlatformInfo.utf8Charset);
        }
        myStream.write(s);
      } catch (IOException e) {
        Callback.messageToLogFile("Cannot write to file " + myOutput + ": " + Callback.getExceptionStackTrace(e));
      }
    }

    /**
     * Flushes once per message; if the first write failed to open the file, myStream is still null
     * here and the message ends with nothing written.
     */
    public void endMessage() {
      if (myStream == null) return;
      try {
        myStream.write("\n");
        myStream.flush();
      } catch (IOException e) {
        Callback.messageToLogFile("Cannot write to file " + myOutput + ": " + Callback.getExceptionStackTrace(e));
      }
    }
  }

  private static final class LogFileWriter extends BufferedWriter {
    public void writeEntireMessage(String s) {
      Callback.messageToLogFile(s);
    }
  }
}

/*
 * Alarm action that expands its message template against the intercepted call and posts the result
 * to the messages table under the "Alarm" category.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.builtin.Messages;
import com.alvero.probes.triggers.UILabel;
import com.alvero.probes.triggers.UILabelMessage;
import com.alvero.probes.triggers.macros.BufferedWriter;
import com.alvero.probes.triggers.macros.MacroProcessor;
import com.alvero.probes.triggers.macros.Writer;

public final class AlarmAction extends Action {

  @UILabel("Message")
  @UILabelMessage
  public String myMessage = "";

  /**
   * The answer depends on the template: MacroProcessor is asked whether myMessage refers to call
   * parameters.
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
    // One lock guards lazy writer creation, the unsynchronized processor cache and the shared
    // writer, so concurrent firings cannot interleave their text.
    synchronized (this) {
      if (myWriter == null) {
        myWriter = new BufferedWriter() {
          public void writeEntireMessage(String message) {
            Messages.message("Alarm", message, "");
          }
        };
      }

      MacroProcessor macroProcessor = getMacroProcessor(myMessage);
      macroProcessor.expandMacros(myWriter,
                                  thisObject,
                                  targetClass,
                                  targetMethodName, targetMethodSignature, targetParameterTypes, targetParams, targetReturnValue, targetException);
    }
  }
}

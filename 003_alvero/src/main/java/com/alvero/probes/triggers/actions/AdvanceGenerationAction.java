package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.UILabel;
import com.alvero.runtime.Callback;

/**
 * Marked JavaOnly, so in a CLR agent addIfAvailable leaves it out of the class lists.
 */
@JavaOnly
public final class AdvanceGenerationAction extends Action {

  @UILabel("Generation description (optional)")
  public String myDescription = "Marked by trigger";

  @Override
  public void actionPerformed(Object thisObject, Class targetClass, String targetMethodName, String targetMethodSignature, String targetParameterTypes, Object[] targetParams, Object targetReturnValue, Throwable targetException) {
    // The description is passed as is. No macros are expanded here.
    Callback.advanceGeneration(myDescription);
  }
}

/*
 * Base of every trigger action: a subclass implements actionPerformed, which receives the
 * intercepted call's receiver, class, method name, signature, parameter types, parameters, return
 * value and exception. The static initializer builds the registry of action classes that the
 * current agent kind offers. It keeps two lists: one with null separators that mark groups, and
 * one without them that parsing uses. Subclasses that expand text templates share
 * getMacroProcessor, which caches one processor per template string.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.AgentSettings;
import com.alvero.probes.triggers.CLROnly;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.Serialization;
import com.alvero.probes.triggers.macros.MacroProcessor;
import com.alvero.runtime.Callback;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("rawtypes")
public abstract class Action {

  /**
   * Ordered registry in which null entries separate groups, so code iterating it must skip nulls.
   */
  @SuppressWarnings("unchecked")
  public static final ArrayList<Class<? extends Action>> ALL_CLASSES_WITH_SEPARATORS = new ArrayList<Class<? extends Action>>();

  /**
   * Shared zero-length array, so a caller that needs an empty action list does not allocate one.
   */
  public static final Action[] NO_ACTIONS = new Action[0];

  protected Action() {
  }

  public abstract void actionPerformed(Object thisObject,
                                       Class targetClass,
                                       String targetMethodName,
                                       String targetMethodSignature,
                                       String targetParameterTypes,
                                       Object[] targetParams,
                                       Object targetReturnValue,
                                       Throwable targetException);

  /**
   * The default says the action uses no call parameters. AlarmAction and PrintMessageAction
   * override it to ask MacroProcessor whether their message template needs them.
   */
  public boolean paramsNeeded() {
    return false;
  }

  /**
   * Keys are held weakly, so an entry can drop out once nothing else refers to the template
   * string, and getMacroProcessor then rebuilds it. The map is not synchronized itself; the
   * callers shown invoke getMacroProcessor inside synchronized (this).
   */
  private final WeakHashMap<String, MacroProcessor> myTemplate2MacroProcessor = new WeakHashMap<String, MacroProcessor>();

  /**
   * On a cache miss this builds a processor for the template and stores it, so repeated firings
   * with the same template reuse one processor.
   */
  protected final MacroProcessor getMacroProcessor(String template) {
    MacroProcessor macroProcessor = myTemplate2MacroProcessor.get(template);
    if (macroProcessor == null) {
      macroProcessor = new MacroProcessor(template);
      myTemplate2MacroProcessor.put(template, macroProcessor);
    }
    return macroProcessor;
  }

  /**
   * Parses against ALL_CLASSES, so only classes available in this agent kind can be named; the
   * result may be null.
   */
  @Nullable
  public static Action parse(String s) {
    return Serialization.parse(s, ALL_CLASSES);
  }

  /**
   * Runs one action and catches any Throwable, Errors included. It writes the stack trace to the
   * agent log, so a failing action does not propagate to the caller.
   */
  public static void performSafe(Action action, @Nullable Object thisObject, @Nullable Class targetClass, @Nullable String targetMethodName, @Nullable String targetMethodSignature, @Nullable String targetParameterTypes, @Nullable Object[] targetParams, @Nullable Object targetReturnValue, @Nullable Throwable targetException) {
    try {
      action.actionPerformed(thisObject, targetClass, targetMethodName, targetMethodSignature, targetParameterTypes, targetParams, targetReturnValue, targetException);
    } catch (Throwable e) {
      Callback.messageToLogFile("Action failed: " + Callback.getExceptionStackTrace(e));
    }
  }

  /**
   * Adds the class only when this agent offers it (see isAvailable).
   */
  public static <T> void addIfAvailable(ArrayList<Class<? extends T>> result, @NotNull Class<? extends T> aClass) {
    if (isAvailable(aClass)) {
      result.add(aClass);
    }
  }

  /**
   * A JavaOnly element is left out in a CLR agent, a CLROnly one in a Java agent.
   */
  public static boolean isAvailable(@NotNull AnnotatedElement element) {
    return !element.isAnnotationPresent(AgentSettings.isClr ? JavaOnly.class : CLROnly.class);
  }

  /**
   * Declared ahead of the static block, because static initializers run in textual order and the
   * block adds to this list.
   */
  static public final ArrayList<Class<? extends Action>> ALL_CLASSES = new ArrayList<Class<? extends Action>>();

  static {
    // Insertion order is kept. The two nulls split the list into three groups: the message and
    // alarm actions, the middle run of actions, and then sleep and wait.
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, PrintMessageAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, AlarmAction.class);
    ALL_CLASSES_WITH_SEPARATORS.add(null);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, AdvanceGenerationAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, CaptureHPROFSnapshotAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, CaptureMemorySnapshotAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, CapturePerformanceSnapshotAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, DisableExceptionTelemetryAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, DisableStackTelemetryAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, EmptyAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, EnableExceptionTelemetryAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, EnableStackTelemetryAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, ForceGCAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, RecordMethodInvocationAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, StartAllocationRecordingAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, StartCPUSamplingAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, StartCPUTracingAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, StartMonitorProfilingAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, StopAllocationRecordingAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, StopCPUProfilingAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, StopMonitorProfilingAction.class);
    ALL_CLASSES_WITH_SEPARATORS.add(null);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, SleepAction.class);
    addIfAvailable(ALL_CLASSES_WITH_SEPARATORS, WaitForEventToFinishAction.class);

    // Copies the non-null entries in the same order. In a CLR agent, the JavaOnly classes are
    // already absent from both lists.
    for (Class<? extends Action> aClass : ALL_CLASSES_WITH_SEPARATORS) {
      if (aClass != null) {
        ALL_CLASSES.add(aClass);
      }
    }
  }
}

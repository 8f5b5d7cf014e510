/*
 * Registers every trigger action class in a fixed, grouped order and provides the shared plumbing
 * that subclasses run through. The static block fills a null-separated list through the
 * scope-checked add methods. It then copies the non-null entries into the flat list that parse
 * hands to Serialization. performSafe runs an action's actionPerformed and logs anything it
 * throws, and getMacroProcessor gives subclasses a per-instance cache of template processors.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.PlatformInfo;
import com.alvero.probes.triggers.CLROnly;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.Serialization;
import com.alvero.probes.triggers.macros.MacroProcessor;
import com.alvero.runtime.Callback;
import com.alvero.runtime.UnexpectedValueException;
import com.alvero.util.Asserts;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all trigger actions
 */
public abstract class Action {
  /**
   * When the vendor property contains IBM, add skips all of its annotation assertions, but
   * availability filtering for JAVA scope still applies.
   */
  private static final boolean IBM = System.getProperty("java.vm.vendor", "").contains("IBM");

  public static enum Scope {
    JAVA,
    CLR,
    ANY
  }

  /**
   * a list with <code>null</code> as separator elements
   */
  public static final ArrayList<Class<? extends Action>> ALL_CLASSES_WITH_SEPARATORS = new ArrayList<Class<? extends Action>>();
  public static final Action[] NO_ACTIONS = new Action[0];
  
  /**
   * Declared before the static block, so it is already initialized when the block copies into it;
   * it holds the same classes in the same order, minus the separators.
   */
  public static final ArrayList<Class<? extends Action>> ALL_CLASSES = new ArrayList<Class<? extends Action>>();

  static {
    ArrayList<Class<? extends Action>> result = ALL_CLASSES_WITH_SEPARATORS;
    add(result, PrintMessageAction.class);
    add(result, AlarmAction.class);
    result.add(null);
    // JAVA-scoped entries pass through addIfAvailable, so in CLR mode they can be missing from
    // both lists; only this middle group shrinks, and the separators stay at the group edges.
    add(result, AdvanceGenerationAction.class, Scope.JAVA);
    add(result, CaptureHPROFSnapshotAction.class, Scope.JAVA);
    add(result, CaptureMemorySnapshotAction.class);
    add(result, CapturePerformanceSnapshotAction.class);
    add(result, DisableExceptionTelemetryAction.class);
    add(result, DisableStackTelemetryAction.class);
    add(result, EmptyAction.class);
    add(result, EnableExceptionTelemetryAction.class);
    add(result, EnableStackTelemetryAction.class);
    add(result, ForceGCAction.class);
    add(result, RecordMethodInvocationAction.class, Scope.JAVA);
    add(result, StartAllocatedObjectCountingAction.class, Scope.JAVA);
    add(result, StartAllocationRecordingAction.class);
    add(result, StartCPUCallCountingAction.class, Scope.JAVA);
    add(result, StartCPUSamplingAction.class);
    add(result, StartCPUTracingAction.class);
    add(result, StartMonitorProfilingAction.class, Scope.JAVA);
    add(result, StopAllocationRecordingAction.class);
    add(result, StopCPUProfilingAction.class);
    add(result, StopMonitorProfilingAction.class, Scope.JAVA);
    result.add(null);
    add(result, SleepAction.class);
    add(result, WaitForEventToFinishAction.class);
    // In a Java agent there are 24 classes and 2 separators, giving 24 entries here. In CLR mode
    // each JAVA-scoped class carrying JavaOnly is dropped, so with all 7 annotated, 17 remain.
    for (Class<? extends Action> aClass : ALL_CLASSES_WITH_SEPARATORS) {
      if (aClass != null) ALL_CLASSES.add(aClass);
    }
  }

  /**
   * Weakly keyed, so an entry can be dropped once its template string is no longer strongly
   * reachable elsewhere, and the next lookup then builds a new processor.
   */
  private final WeakHashMap<String, MacroProcessor> myTemplate2MacroProcessor = new WeakHashMap<String, MacroProcessor>();

  protected Action() {}

  public abstract void actionPerformed(Object object, Class aClass, String methodName,
                                       String methodSignature, String paramsClasses, Object[] methodParameters,
                                       Object returnValue, Throwable e);

  /**
   * Whether the action needs the method parameters
   *
   * @return false
   */
  public boolean paramsNeeded() {
    return false;
  }

  /**
   * Matches templates by string equality, so equal templates reuse one processor per action;
   * PrintMessageAction calls this while holding its own monitor.
   */
  protected final MacroProcessor getMacroProcessor(String template) {
    MacroProcessor macroProcessor = myTemplate2MacroProcessor.get(template);
    if (macroProcessor == null) {
      macroProcessor = new MacroProcessor(template);
      myTemplate2MacroProcessor.put(template, macroProcessor);
    }
    return macroProcessor;
  }

  @Nullable
  public static Action parse(String description) {
    // Only classes in ALL_CLASSES can be produced, so an action left out for the current platform
    // cannot be parsed; the result may be null.
    return Serialization.parse(description, ALL_CLASSES);
  }

  public static void performSafe(Action action, @Nullable Object object, @Nullable Class aClass, @Nullable String methodName, @Nullable String methodSignature, @Nullable String paramsClasses, @Nullable Object[] methodParameters, @Nullable Object returnValue, @Nullable Throwable e) {
    try {
      action.actionPerformed(object, aClass, methodName, methodSignature, paramsClasses, methodParameters, returnValue, e);
    } catch (Throwable t) {
      Callback.messageToLogFile("Action failed: " + Callback.getExceptionStackTrace(t));
    }
  }

  /**
   * Asserts.fail is called when the class's JavaOnly or CLROnly annotations contradict the
   * declared scope; CLR and ANY classes are then appended without an availability check.
   */
  public static <T> void add(ArrayList<Class<? extends T>> result, @NotNull Class<? extends T> aClass, @NotNull Scope scope) {
    switch (scope) {
      // JAVA-scoped classes are added only in a Java agent.
      case JAVA:
        if (!IBM) {
          if (aClass.getAnnotation(JavaOnly.class) == null) Asserts.fail();
          if (aClass.getAnnotation(CLROnly.class) != null) Asserts.fail();
        }
        addIfAvailable(result, aClass);
        break;
      case CLR:
        if (!IBM) {
          if (aClass.getAnnotation(CLROnly.class) == null) Asserts.fail();
          if (aClass.getAnnotation(JavaOnly.class) != null) Asserts.fail();
        }
        result.add(aClass);
        break;
      case ANY:
        if (!IBM) {
          if (aClass.getAnnotation(JavaOnly.class) != null) Asserts.fail();
          if (aClass.getAnnotation(CLROnly.class) != null) Asserts.fail();
        }
        result.add(aClass);
        break;
      default:
        throw new UnexpectedValueException(scope);
    }
  }

  public static <T> void add(ArrayList<Class<? extends T>> result, @NotNull Class<? extends T> aClass) {
    add(result, aClass, Scope.ANY);
  }

  /**
   * Adds the class only when this agent offers it (see isAvailable).
   */
  public static <T> void addIfAvailable(ArrayList<Class<? extends T>> result, @NotNull Class<? extends T> aClass) {
    if (isAvailable(aClass)) result.add(aClass);
  }

  /**
   * A JavaOnly element is left out in a CLR agent, a CLROnly one in a Java agent.
   */
  public static boolean isAvailable(@NotNull AnnotatedElement element) {
    // Example: in a Java agent clrMode is false, so only CLROnly is tested, and an unannotated or
    // JavaOnly element counts as available.
    return !element.isAnnotationPresent(PlatformInfo.clrMode ? JavaOnly.class : CLROnly.class);
  }

}

/*
 * Template class whose bytecode MethodListener patches into a per-listener probe. The "$$...$$"
 * markers in the annotations and method names are macros, replaced with the method pattern, the
 * instance-of filter and the real handler names. Each handler receives the values named by its
 * parameter annotations and forwards them to one of three shared implementations that walk the
 * static action arrays. An entry handler's int result is passed back to the matching return or
 * exception handler as the OnEnterResult row index. Handlers without an entry counterpart pass -1
 * instead.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.ClassRef;
import com.alvero.probes.InstanceOf;
import com.alvero.probes.MethodName;
import com.alvero.probes.MethodParameterTypes;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.MethodSignature;
import com.alvero.probes.OnEnterResult;
import com.alvero.probes.Params;
import com.alvero.probes.ReturnValue;
import com.alvero.probes.This;
import com.alvero.probes.ThrownException;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.RecordMethodInvocationAction;

import org.jetbrains.annotations.Nullable;

@MethodPattern("$$METHOD_PATTERN$$")
@InstanceOf("$$INSTANCE_OF$$")
public final class MethodListenerProbe {
  /**
   * Actions for each phase, starting as the shared empty array; this class only reads these arrays
   * and the fill flags below and never assigns them.
   */
  public static Action[] ourOnEnterActions = Action.NO_ACTIONS;
  public static Action[] ourOnReturnActions = Action.NO_ACTIONS;
  public static Action[] ourOnExceptionActions = Action.NO_ACTIONS;

  /**
   * Fill flags read on every call: ourFillThis and ourFillParams go to the record action's
   * onEnter, and ourFillReturnValue goes to its onExit on normal return.
   */
  public static boolean ourFillThis;
  public static boolean ourFillParams;
  public static boolean ourFillReturnValue;

  /**
   * Entry handler used when exit handlers exist; its return value becomes the OnEnterResult of
   * those handlers.
   */
  public static int $$ON_ENTER$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                 @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes,
                                 @Params Object[] parameterValues) {
    return onEnterImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues);
  }

  /**
   * Same as the entry handler above but with no Params argument, so null is passed as the
   * parameter values.
   */
  public static int $$ON_ENTER_NO_PARAMS$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                 @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes) {
    return onEnterImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, null);
  }

  /**
   * Void entry variants, chosen when there are no return or exception actions, so the row index is
   * discarded.
   */
  public static void $$ON_ENTER_VOID$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                 @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes,
                                 @Params Object[] parameterValues) {
    onEnterImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues);
  }

  public static void $$ON_ENTER_VOID_NO_PARAMS$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                 @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes) {
    onEnterImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, null);
  }

  /**
   * Return handler with parameters and the entry row index; returnValue may be null.
   */
  public static void $$ON_RETURN$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                   @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes,
                                   @Params Object[] parameterValues, @ReturnValue @Nullable Object returnValue,
                                   @OnEnterResult int recordIndex) {
    onReturnImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues, returnValue, recordIndex);
  }

  public static void $$ON_RETURN_NO_PARAMS$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                   @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes,
                                   @ReturnValue @Nullable Object returnValue,
                                   @OnEnterResult int recordIndex) {
    onReturnImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, null, returnValue, recordIndex);
  }

  /**
   * Used when there are no entry actions and so no entry result; -1 is passed as the row index.
   */
  public static void $$ON_RETURN_NO_ENTER$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                          @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes,
                                          @Params Object[] parameterValues, @ReturnValue @Nullable Object returnValue) {
    onReturnImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues, returnValue, -1);
  }


  public static void $$ON_RETURN_NO_PARAMS_NO_ENTER$$(@This Object objectThis, @ClassRef Class thisClass, @MethodName String methodName,
                                          @MethodSignature String methodSignature, @MethodParameterTypes String parameterTypes,
                                          @ReturnValue @Nullable Object returnValue) {
    onReturnImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, null, returnValue, -1);
  }

  /**
   * Exception handlers mirror the return variants but receive the thrown Throwable instead of a
   * return value.
   */
  public static void $$ON_UNCAUGHT_EXCEPTION$$(@This Object objectThis, @ClassRef Class thisClass,
                                               @MethodName String methodName, @MethodSignature String methodSignature,
                                               @MethodParameterTypes String parameterTypes, @Params Object[] parameterValues,
                                               @ThrownException @Nullable Throwable e, @OnEnterResult int recordIndex) {
    onExceptionImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues, e, recordIndex);
  }

  public static void $$ON_UNCAUGHT_EXCEPTION_NO_PARAMS$$(@This Object objectThis, @ClassRef Class thisClass,
                                               @MethodName String methodName, @MethodSignature String methodSignature,
                                               @MethodParameterTypes String parameterTypes, @ThrownException @Nullable Throwable e, 
                                               @OnEnterResult int recordIndex) {
    onExceptionImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, null, e, recordIndex);
  }

  /**
   * -1 marks that there is no entry result, as in the return NO_ENTER variants.
   */
  public static void $$ON_UNCAUGHT_EXCEPTION_NO_ENTER$$(@This Object objectThis, @ClassRef Class thisClass,
                                               @MethodName String methodName, @MethodSignature String methodSignature,
                                               @MethodParameterTypes String parameterTypes, @Params Object[] parameterValues,
                                               @ThrownException @Nullable Throwable e) {
    onExceptionImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues, e, -1);
  }

  public static void $$ON_UNCAUGHT_EXCEPTION_NO_PARAMS_NO_ENTER$$(@This Object objectThis, @ClassRef Class thisClass,
                                               @MethodName String methodName, @MethodSignature String methodSignature,
                                               @MethodParameterTypes String parameterTypes, @ThrownException @Nullable Throwable e) {
    onExceptionImpl(objectThis, thisClass, methodName, methodSignature, parameterTypes, null, e, -1);
  }

  /**
   * Runs entry actions in array order. Record actions are called directly and yield a row index;
   * all other actions go through Action.performSafe with no return value or throwable. If no
   * record action runs, 0 is returned; if there are several, the last one's index wins.
   */
  private static int onEnterImpl(Object objectThis, Class thisClass, String methodName,
                                 String methodSignature, String parameterTypes, Object[] parameterValues) {
    int invocationRowIndex = 0;
    for (Action action : ourOnEnterActions) {
      if (action instanceof RecordMethodInvocationAction) {
        RecordMethodInvocationAction _action = (RecordMethodInvocationAction) action;
        invocationRowIndex = _action.onEnter(objectThis, thisClass, methodName, parameterValues, ourFillThis,
                                             ourFillParams);
      } else {
        Action.performSafe(action, objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues, null, null);
      }
    }
    return invocationRowIndex;
  }

  private static void onReturnImpl(Object objectThis, Class thisClass, String methodName,
                                   String methodSignature, String parameterTypes, Object[] parameterValues,
                                   Object returnValue, int recordIndex) {
    // Record actions close the row identified by recordIndex with the return value, honoring
    // ourFillReturnValue; other actions get the return value and a null throwable.
    for (Action action : ourOnReturnActions) {
      if (action instanceof RecordMethodInvocationAction) {
        RecordMethodInvocationAction _action = (RecordMethodInvocationAction) action;
        _action.onExit(recordIndex, methodSignature, returnValue, ourFillReturnValue, null);
      } else {
        Action.performSafe(action, objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues, returnValue, null);
      }
    }
  }

  private static void onExceptionImpl(Object objectThis, Class thisClass, String methodName,
                                      String methodSignature, String parameterTypes, Object[] parameterValues,
                                      Throwable thrown, int recordIndex) {
    // Record actions close their row with the throwable, no return value and the fill flag forced
    // to false; other actions receive the throwable and a null return value.
    for (Action action : ourOnExceptionActions) {
      if (action instanceof RecordMethodInvocationAction) {
        RecordMethodInvocationAction _action = (RecordMethodInvocationAction) action;
        _action.onExit(recordIndex, methodSignature, null, false, thrown);
      } else {
        Action.performSafe(action, objectThis, thisClass, methodName, methodSignature, parameterTypes, parameterValues, null, thrown);
      }
    }
  }
}

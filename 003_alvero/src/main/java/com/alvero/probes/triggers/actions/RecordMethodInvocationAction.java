/*
 * Records method invocations as rows of MethodListener.T_INVOCATION rather than acting through
 * actionPerformed, which throws. onEnter opens a row and fills in the class, method name and, when
 * asked, the receiver and parameter text. The row id it returns must be passed to onExit, which
 * adds the return value and closes the row with any exception. Values are rendered into one shared
 * StringBuilder under this object's lock.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.Table;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.macros.MacroProcessor;

import org.jetbrains.annotations.Nullable;

@JavaOnly
public final class RecordMethodInvocationAction extends Action {
  /**
   * Reused scratch buffer, touched only through the synchronized toIdentityHashCodeString methods,
   * which reset it first.
   */
  private final StringBuilder myStringBuilder = new StringBuilder();

  /**
   * Returns the row id even when the table ignores the row, so the matching onExit can test the
   * same id and skip.
   */
  public int onEnter(Object thisObject, Class declaredClass, String methodName, Object[] methodParams, boolean recordThis, boolean readParameters) {
    final int record = MethodListener.T_INVOCATION.createRow();
    // For an ignored row, this returns before any setValue, so nothing is written into it.
    if (Table.shouldIgnoreRow(record)) {
      return record;
    }

    if (recordThis) {
      MethodListener.T_INVOCATION.myObject.setValue(record, thisObject);
    }
    // Prefers the receiver's runtime class and falls back to the declared class when there is no
    // receiver.
    MethodListener.T_INVOCATION.myClass.setValue(record, thisObject != null ? thisObject.getClass() : declaredClass);
    MethodListener.T_INVOCATION.myMethodName.setValue(record, methodName);

    if (readParameters && methodParams != null) {
      MethodListener.T_INVOCATION.myParams.setValue(record, toIdentityHashCodeString(methodParams));
    }

    return record;
  }

  /**
   * @param returnValue may be null
   */
  public void onExit(int record, String methodSignature, @Nullable Object returnValue, boolean readReturnValue, @Nullable Throwable exception) {
    if (Table.shouldIgnoreRow(record)) {
      return;
    }

    // A return value is recorded only on a normal exit. A signature ending in V is a void return
    // descriptor and is stored as <void>; otherwise a null value renders as "null".
    if (readReturnValue && exception == null) {
      MethodListener.T_INVOCATION.myReturnValue.setValue(record, methodSignature.endsWith("V") ? "<void>" : toIdentityHashCodeString(returnValue));
    }

    MethodListener.T_INVOCATION.closeRow(record, exception); // even if exception != null
  }

  @Override
  public void actionPerformed(Object thisObject,
                              Class targetClass,
                              String targetMethodName,
                              String targetMethodSignature,
                              String targetParameterTypes,
                              Object[] targetParams,
                              Object targetReturnValue,
                              Throwable targetException) {
    // Recording goes only through onEnter and onExit, so the generic entry point throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Synchronized because every thread recording through this action shares the builder.
   */
  private synchronized String toIdentityHashCodeString(Object object) {
    myStringBuilder.setLength(0);
    appendObject(object);
    return myStringBuilder.toString();
  }

  /**
   * Joins elements with ", ", so three arguments give "a, b, c", and an empty array gives an empty
   * string.
   */
  private synchronized String toIdentityHashCodeString(Object[] objects) {
    myStringBuilder.setLength(0);
    for (int i = 0; i < objects.length; i++) {
      if (i > 0) {
        myStringBuilder.append(", ");
      }
      appendObject(objects[i]);
    }
    return myStringBuilder.toString();
  }

  /**
   * Simple-typed values use their safe string form; any other object is shown by class name and
   * identity hash, never through its own toString.
   */
  private void appendObject(@Nullable Object object) {
    if (object == null) {
      myStringBuilder.append("null");
    } else {
      final Class<?> klass = object.getClass();
      if (MacroProcessor.isSimpleType(klass)) {
        myStringBuilder.append(MacroProcessor.toStringSafe(object));
      } else {
        myStringBuilder.append(klass.getName());
        myStringBuilder.append("@");
        // Identity hash in hex, e.g. a hash of 255 prints as ff, the same form the default
        // Object.toString uses.
        myStringBuilder.append(Integer.toHexString(System.identityHashCode(object)));
      }
    }
  }

}

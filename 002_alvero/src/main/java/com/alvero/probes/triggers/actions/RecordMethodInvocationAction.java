/*
 * Records method invocations into rows of MethodListener.T_INVOCATION rather than acting through
 * actionPerformed, which always throws. onEnter opens a row, fills in the receiver, class and
 * method name and optionally the arguments, and returns the index that the caller must hand to
 * onExit. onExit may add the return value and then closes the row. Values become text through one
 * shared StringBuilder guarded by the instance lock.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.Table;
import com.alvero.probes.triggers.JavaOnly;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.macros.MacroProcessor;

import org.jetbrains.annotations.Nullable;

@JavaOnly
public final class RecordMethodInvocationAction extends Action {
  private final StringBuilder myStringBuilder = new StringBuilder();

  public int onEnter(Object object, Class aClass, String methodName, Object[] methodParams, boolean fillThis, boolean fillParams) {
    int recordIndex = MethodListener.T_INVOCATION.createRow();
    // An ignored index is still returned, so onExit receives the same index and skips it as well.
    if (Table.shouldIgnoreRow(recordIndex)) return recordIndex;
    if (fillThis) MethodListener.T_INVOCATION.myObject.setValue(recordIndex, object);
    MethodListener.T_INVOCATION.myClass.setValue(recordIndex, object != null ? object.getClass() : aClass);
    MethodListener.T_INVOCATION.myMethodName.setValue(recordIndex, methodName);
    if (fillParams && methodParams != null) {
      MethodListener.T_INVOCATION.myParams.setValue(recordIndex, toIdentityHashCodeString(methodParams));
    }
    return recordIndex;
  }

  public void onExit(int recordIndex, String methodSignature, Object returnValue, boolean fillReturnValue, Throwable e) {
    if (Table.shouldIgnoreRow(recordIndex)) return;
    if (fillReturnValue && e == null) {
      // A signature ending in V is stored as "<void>"; when e is non-null, no return value is
      // written, yet the row is still closed with e.
      MethodListener.T_INVOCATION.myReturnValue.setValue(recordIndex, methodSignature.endsWith("V") ? "<void>" : toIdentityHashCodeString(returnValue));
    }
    MethodListener.T_INVOCATION.closeRow(recordIndex, e);
  }

  public void actionPerformed(Object object, Class aClass, String methodName, String methodSignature, String paramsClasses, Object[] methodParameters, Object returnValue, Throwable e) {
    throw new UnsupportedOperationException();
  }

  private synchronized String toIdentityHashCodeString(Object object) {
    myStringBuilder.setLength(0);
    appendObject(object);
    return myStringBuilder.toString();
  }

  private synchronized String toIdentityHashCodeString(Object[] objects) {
    myStringBuilder.setLength(0);
    for (int i = 0; i < objects.length; i++) {
      if (i > 0) myStringBuilder.append(", ");
      appendObject(objects[i]);
    }
    return myStringBuilder.toString();
  }

  private void appendObject(@Nullable Object object) {
    if (object == null) {
      myStringBuilder.append("null");
    } else {
      Class<?> klass = object.getClass();
      if (MacroProcessor.isSimpleType(klass)) {
        myStringBuilder.append(MacroProcessor.toStringSafe(object));
      } else {
        myStringBuilder.append(klass.getName());
        myStringBuilder.append('@');
        // Non-simple values print as class name, '@' and hex identity hash, such as
        // java.lang.Object@1b6d3586, without calling the object's own toString.
        myStringBuilder.append(Integer.toHexString(System.identityHashCode(object)));
      }
    }
  }

}

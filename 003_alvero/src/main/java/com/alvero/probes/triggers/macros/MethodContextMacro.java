/*
 * Base for macros that need a method-call context. expand is final: with no method signature it
 * writes a placeholder naming the macro, otherwise it passes every argument unchanged to the
 * subclass's expandImpl.
 */
package com.alvero.probes.triggers.macros;

import java.lang.reflect.Field;

public abstract class MethodContextMacro extends Macro {
  @Override
  public final void expand(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                           String parameterTypes, Object[] params, Object returnValue, Throwable exception) {
    // A null signature is the one test for "no method context".
    if (methodSignature == null) {
      String name;
      try {
        // Reads the subclass's static NAME field by reflection so the placeholder names the macro;
        // if that fails for any reason, the class name is used instead.
        Field f = getClass().getDeclaredField("NAME");
        f.setAccessible(true);
        name = (String) f.get(null);
      } catch (Exception ignored) {
        name = getClass().getName();
      }
      writer.write("<macro ");
      writer.write(name);
      writer.write(" is undefined outside method call>");
      return;
    }
    expandImpl(writer, instance, clazz, methodName, methodSignature, parameterTypes, params, returnValue, exception);
  }

  public abstract void expandImpl(Writer writer, Object instance, Class clazz, String methodName, String methodSignature,
                                  String parameterTypes, Object[] params, Object returnValue, Throwable exception);
}

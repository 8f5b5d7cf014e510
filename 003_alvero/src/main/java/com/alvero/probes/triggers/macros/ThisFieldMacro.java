/*
 * Macro that writes the value of an instance field whose name is the option. It searches for the
 * field from the given class up through its superclasses, then reads it from the instance by
 * reflection.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

import java.lang.reflect.Field;

@JavaOnly
final class ThisFieldMacro extends MethodContextMacro {

  static final String NAME = "EVAL_FIELD";

  public ThisFieldMacro(String option) {
    myFieldName = option;
  }

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz,
                         String methodName, String methodSignature, String parameterTypes, Object[] params,
                         Object returnValue, Throwable exception) {
    // Calls with no instance write nothing.
    if (instance == null) return;
    Field field = null;
    Class<?> klass = clazz;
    // The first class in the chain that declares the name wins, so a subclass field hides a
    // same-named superclass field.
    while (klass != null) {
      try {
        field = klass.getDeclaredField(myFieldName);
        break;
      } catch (NoSuchFieldException ignored) {
        klass = klass.getSuperclass();
      }
    }
    // Passing Object without a match leaves field null.
    if (field == null) {
      writer.write("<no such field>");
    } else {
      try {
        field.setAccessible(true);
        // Any failure while opening or reading the field is swallowed and writes nothing.
        writer.write(MacroProcessor.toStringSafe(field.get(instance)));
      } catch (Throwable ignored) {
      }
    }
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("field_name", "Value of instance field")
  };

  final String myFieldName;
}

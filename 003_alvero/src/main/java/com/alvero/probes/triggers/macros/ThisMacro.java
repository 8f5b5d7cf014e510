/*
 * Macro that describes the object the method was called on. With TO_STRING it writes
 * MacroProcessor.toStringSafe of the instance. Otherwise it writes class name and hex identity
 * hash, or only the class name when the instance is null.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class ThisMacro extends MethodContextMacro {

  static final String NAME = "THIS";

  private static final String TO_STRING = "TO_STRING";


  static final MacroOption[] OPTIONS = new MacroOption[]{
      new MacroOption("", "Object in short form: as class@identity_hashcode"),
      new MacroOption(TO_STRING, "Object in verbose form: as String.valueOf()")
  };

  private final boolean myToString;

  public ThisMacro(String option) {
    myToString = TO_STRING.equals(option);
  }

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz,
                         String methodName, String methodSignature, String parameterTypes, Object[] params,
                         Object returnValue, Throwable exception) {
    if (myToString) {
      writer.write(MacroProcessor.toStringSafe(instance));
    } else {
      // System.identityHashCode ignores any overridden hashCode, so none of the object's own
      // methods run here.
      if (instance != null) {
        writer.write(instance.getClass().getName());
        writer.write("@");
        writer.write(Integer.toHexString(System.identityHashCode(instance)));
      } else if (clazz != null) {
        writer.write(clazz.getName());
      }
    }
  }
}

/*
 * Macro that writes the intercepted method's return value. Void methods are recognised by a
 * signature ending in V and print <void>. TO_STRING prints other values through
 * MacroProcessor.toStringSafe. The short form prints null, simple types as text, and other objects
 * as class name plus hex identity hash.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class ReturnValueMacro extends MethodContextMacro {

  static final String NAME = "RETURN_VALUE";

  private static final String TO_STRING = "TO_STRING";

  public ReturnValueMacro(String option) {
    myToString = TO_STRING.equals(option);
  }

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz,
                         String methodName, String methodSignature, String parameterTypes, Object[] params,
                         Object returnValue, Throwable exception) {
    if (myToString) {
      // Example: signature (I)V ends in V and gives <void> whatever returnValue holds, while
      // (I)Ljava/lang/String; ends in ';' and prints the value.
      writer.write(methodSignature.endsWith("V") ? "<void>" : MacroProcessor.toStringSafe(returnValue));
    } else {
      // The void test comes before the null test, so a void method never prints null.
      if (methodSignature.endsWith("V")) {
        writer.write("<void>");
      } else if (returnValue == null) {
        writer.write("null");
      } else {
        Class<?> klass = returnValue.getClass();
        if (MacroProcessor.isSimpleType(klass)) {
          writer.write(MacroProcessor.toStringSafe(returnValue));
        } else {
          writer.write(klass.getName());
          writer.write("@");
          writer.write(Integer.toHexString(System.identityHashCode(returnValue)));
        }
      }
    }
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Returned value in short form: as string if of primitive type, otherwise as 'class@identity_hashcode'"),
      new MacroOption(TO_STRING, "Returned value in verbose form: always as String.valueOf()")
  };

  private final boolean myToString;
}

/*
 * Macro that lists the intercepted method's arguments, one per line with a four-space indent. The
 * constructor option picks the form: TO_STRING writes each value through
 * MacroProcessor.toStringSafe. Any other option writes simple types that way and other objects as
 * class name plus hex identity hash.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.probes.triggers.JavaOnly;

@JavaOnly
final class ParamsMacro extends MethodContextMacro {

  static final String NAME = "PARAMS";

  private static final String TO_STRING = "TO_STRING";

  public ParamsMacro(String option) {
    // Any option other than exactly TO_STRING, including null, selects the short form.
    myToString = TO_STRING.equals(option);
  }

  @Override
  public void expandImpl(Writer writer, Object instance, Class clazz,
                         String methodName, String methodSignature, String parameterTypes, Object[] params,
                         Object returnValue, Throwable exception) {
    // Both a null array and an empty one write nothing.
    if (params == null) return;
    if (myToString) {
      for (Object param : params) {
        writer.write("    ");
        writer.write(MacroProcessor.toStringSafe(param));
        writer.write("\n");
      }
    } else {
      for (Object param : params) {
        writer.write("    ");
        if (param != null) {
          Class<?> klass = param.getClass();
          if (MacroProcessor.isSimpleType(klass)) {
            writer.write(MacroProcessor.toStringSafe(param));
          } else {
            // Example: an ArrayList with identity hash 255 prints as java.util.ArrayList@ff, and
            // its own toString is not called.
            writer.write(klass.getName());
            writer.write("@");
            writer.write(Integer.toHexString(System.identityHashCode(param)));
          }
        } else {
          // In short form a null argument prints the literal null.
          writer.write("null");
        }
        writer.write("\n");
      }
    }
  }

  static final MacroOption[] OPTIONS = new MacroOption[] {
      new MacroOption("", "Method parameters in short form: primitive values as string, others as 'class@identity_hashcode'"),
      new MacroOption(TO_STRING, "Method parameters in verbose form: all values as String.valueOf()")
  };

  private final boolean myToString;
}

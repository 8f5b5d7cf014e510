/*
 * Runtime exception whose message shows one or two unexpected values in readable form.
 */
package com.alvero.runtime;

public class UnexpectedValueException extends RuntimeException {
  public UnexpectedValueException(Object value) {
    super("unexpected value: " + getPresentableText(value));
  }
  public UnexpectedValueException(Object value1, Object value2) {
    super("unexpected values:\nvalue1: " + getPresentableText(value1) + "\nvalue2: " + getPresentableText(value2));
  }
  /**
   * An int such as 7 widens to this overload, giving "unexpected value: 7" instead of the Object
   * form.
   */
  public UnexpectedValueException(long value) {
    super("unexpected value: " + value);
  }
  private static String getPresentableText(Object value) {
    if (value == null) {
      return "null";
    }
    if (value instanceof Class) {
      return value.toString();
    }
    if (value instanceof String) {
      return '"' + (String) value + '"';
    }
    // Other objects show their class name and, when the call succeeds, their toString; a throwing
    // toString is ignored so the message is still built.
    StringBuilder result = new StringBuilder();
    result.append("class=").append(value.getClass().getName());
    try {
      String str = value.toString();
      result.append(" toString=").append(str);
    } catch (Throwable ignored) {
    }
    return result.toString();
  }
}

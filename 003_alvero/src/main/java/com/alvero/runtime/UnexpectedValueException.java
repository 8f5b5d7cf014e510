package com.alvero.runtime;

import org.jetbrains.annotations.Nullable;

/**
 * Unchecked exception whose message describes the value or values that a caller did not expect.
 * Object values go through getPresentableText, which adds the runtime class name; the long
 * overload puts the number alone in the message.
 */
public class UnexpectedValueException extends RuntimeException {
  public UnexpectedValueException(Object value) {
    super("unexpected value: " + getPresentableText(value));
  }

  public UnexpectedValueException(Object value1, Object value2) {
    super("unexpected values:\n"
          + "value1: " + getPresentableText(value1) + "\n"
          + "value2: " + getPresentableText(value2));
  }

  public UnexpectedValueException(long value) {
    super("unexpected value: " + value);
  }

  /**
   * Builds text such as "class=java.lang.Integer toString=5" for the boxed value 5; null gives
   * "null".
   */
  private static String getPresentableText(Object value) {
    if (value == null) return "null";
    // A Class value is shown only through its own toString, without the class= prefix.
    if (value instanceof Class) return value.toString();
    StringBuilder sb = new StringBuilder();
    sb.append("class=").append(value.getClass().getName());

    // A toString that throws is ignored, leaving only the class part in the text.
    try {
      @Nullable String text = value.toString();
      sb.append(" toString=").append(text);
    } catch (Throwable ignored) {
    }

    return sb.toString();
  }
}

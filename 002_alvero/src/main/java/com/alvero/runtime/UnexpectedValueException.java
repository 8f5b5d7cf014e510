package com.alvero.runtime;

public class UnexpectedValueException extends RuntimeException {
  public UnexpectedValueException(Object obj) {
    super("unexpected value: " + getPresentableText(obj));
  }
  public UnexpectedValueException(Object obj1, Object obj2) {
    super("unexpected values:\nvalue1: " + getPresentableText(obj1) + "\nvalue2: " + getPresentableText(obj2));
  }
  public UnexpectedValueException(long value) {
    super("unexpected value: " + value);
  }
  /**
   * Strings are quoted so empty or blank values stay visible; a throwing toString is swallowed so
   * building the message itself never fails.
   */
  private static String getPresentableText(Object i) {
    if (i == null) {
      return "null";
    }
    if (i instanceof Class) {
      return i.toString();
    }
    if (i instanceof String) {
      return '"' + (String) i + '"';
    }
    StringBuilder result = new StringBuilder();
    result.append("class=").append(i.getClass().getName());
    try {
      String str = i.toString();
      result.append(" toString=").append(str);
    } catch (Throwable ignored) {
    }
    return result.toString();
  }
}

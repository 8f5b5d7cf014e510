package com.alvero.runtime;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable description of one stack frame; line number -2 marks a native method, as checked by
 * isNativeMethod.
 */
public final class StackTraceElementRes {

  /**
   * The fully qualified name of the Class containing
   * the execution point represented by this stack trace element.
   */
  public final String myDeclaringClass;

  /**
   * The name of the method containing the execution point
   * represented by this stack trace element.
   */
  public final String myMethod;

  /**
   * The name of the source file containing the execution point
   * represented by this stack trace element.
   */
  public final String myFileName;

  /**
   * the line number of the source line containing the execution point
   * represented by this stack trace element, or -2 if the method containing the execution point is
   * a native method.
   */
  public final int myLineNumber;

  /**
   * File name may be null; class and method names must not be.
   */
  public StackTraceElementRes(@NotNull String declaringClass,
                              @NotNull String method,
                              String fileName,
                              int lineNumber) {
    myDeclaringClass = declaringClass;
    myMethod = method;
    myFileName = fileName;
    myLineNumber = lineNumber;
  }

  /**
   * True only for the -2 marker; other negative line numbers are not treated as native.
   */
  public boolean isNativeMethod() {
    return myLineNumber == -2;
  }
}

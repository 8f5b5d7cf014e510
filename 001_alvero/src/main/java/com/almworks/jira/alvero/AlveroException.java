/*
 * Checked exception that wraps any failure from reading agent state or loading the agent.
 */
package com.almworks.jira.alvero;

public class AlveroException extends Exception {
  public AlveroException(Throwable cause) {
    super(cause);
  }
}

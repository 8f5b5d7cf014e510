package com.atlassian.jira.config.properties;

/**
 * Stand-in for the JIRA host's application-properties service, which is not available outside
 * JIRA. Only the members the plugin calls.
 */
public interface ApplicationProperties {
  String getString(String key);

  void setString(String key, String value);
}

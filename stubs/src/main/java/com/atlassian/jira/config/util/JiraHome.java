package com.atlassian.jira.config.util;

import java.io.File;

/**
 * Stand-in for the JIRA host's home-directory service, which is not available outside JIRA.
 * Only the members the plugin calls.
 */
public interface JiraHome {
  File getHome();

  String getHomePath();
}

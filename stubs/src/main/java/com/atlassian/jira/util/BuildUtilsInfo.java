package com.atlassian.jira.util;

/**
 * Stand-in for the JIRA host's build-information service, which is not available outside JIRA.
 * Only the member the plugin calls.
 */
public interface BuildUtilsInfo {
  String getVersion();
}

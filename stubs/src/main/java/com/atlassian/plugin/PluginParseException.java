package com.atlassian.plugin;

/**
 * Stand-in for the JIRA host's plugin-descriptor error, which is not available outside JIRA.
 */
public class PluginParseException extends RuntimeException {
}

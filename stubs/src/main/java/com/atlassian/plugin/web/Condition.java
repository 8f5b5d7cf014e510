package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Stand-in for the JIRA host's web-item condition type, which is not available outside JIRA.
 * The host calls init with the descriptor's parameters, then shouldDisplay for each rendering.
 */
public interface Condition {
  void init(Map<String, String> params) throws PluginParseException;

  boolean shouldDisplay(Map<String, Object> context);
}

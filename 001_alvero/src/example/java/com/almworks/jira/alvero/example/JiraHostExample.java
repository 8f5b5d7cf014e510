package com.almworks.jira.alvero.example;

import com.almworks.jira.alvero.AlveroException;
import com.almworks.jira.alvero.AlveroState;
import com.almworks.jira.alvero.agent.AgentDefaults;
import com.almworks.jira.alvero.agent.AgentLoader;
import com.almworks.jira.alvero.agent.AgentUnpacker;
import com.alvero.api.Controller;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Does the JIRA host's part for the plugin, and no more: a JIRA home directory and application
 * properties (kept in {@code <home>/application.properties}), then the plugin's classes in the order
 * the host creates them, and the agent attached with the defaults.
 * <p>
 * Arguments: {@code <JIRA home> [pid] [binary]}; pid and binary default to {@link AgentDefaults}.
 */
public class JiraHostExample {
  public static void main(String[] args) throws Exception {
    // Without an argument the home is jira-home under the working directory, made absolute so
    // every path derived from it is absolute too.
    final File home = new File(args.length > 0 ? args[0] : "jira-home").getAbsoluteFile();
    final File propertiesFile = new File(home, "application.properties");
    final Properties properties = new Properties();
    // A missing file starts with empty properties; the first setString creates it.
    if (propertiesFile.isFile())
      try (Reader reader = new FileReader(propertiesFile)) {
        properties.load(reader);
      }

    JiraHome jiraHome = new JiraHome() {
      public File getHome() {
        return home;
      }

      public String getHomePath() {
        return home.getPath();
      }
    };
    ApplicationProperties applicationProperties = new ApplicationProperties() {
      public String getString(String key) {
        return properties.getProperty(key);
      }

      public void setString(String key, String value) {
        // Every setString rewrites the whole file, so a stored value is there again on the next
        // start, as it would be in the host.
        properties.setProperty(key, value);
        try (Writer writer = new FileWriter(propertiesFile)) {
          properties.store(writer, null);
        } catch (IOException e) {
          // A failed write is rethrown unchecked rather than lost.
          throw new RuntimeException(e);
        }
      }
    };

    // AgentDefaults is built on the unpacker, so the unpacker must exist first.
    AgentUnpacker unpacker = new AgentUnpacker(jiraHome, applicationProperties);
    AgentDefaults defaults = new AgentDefaults(jiraHome, unpacker);
    AgentLoader loader = new AgentLoader(jiraHome);
    System.out.println("unpacked: " + unpacker.getBinariesPath());
    // Without arguments the agent is loaded into this very JVM.
    String pid = args.length > 1 ? args[1] : defaults.getCurrentPid();
    String binary = args.length > 2 ? args[2] : defaults.getDefaultBinaryPath();
    System.out.println("pid: " + pid + ", options: " + defaults.getDefaultOptions() + ", binary: " + binary
      + ", JDK home: " + defaults.getDefaultJDKHome());
    try {
      loader.loadAgent(pid, defaults.getDefaultOptions(), binary, defaults.getDefaultJDKHome());
    } catch (AlveroException e) {
      // Only the cause is printed, since the loader's refusal text is there, as AgentLoaderTest
      // checks.
      System.out.println("not loaded: " + e.getCause());
      // Exit code 1 marks a failed load.
      System.exit(1);
    }
    // the plugin reads the state of the agent in its own JVM: another PID leaves it offline here
    AlveroState state = AlveroState.OFFLINE;
    if (pid.equals(defaults.getCurrentPid()))
      state = AlveroState.create(new Controller());
    System.out.println("agent port: " + state.getPort() + ", CPU profiling: " + state.isProfilingCpu());
  }
}

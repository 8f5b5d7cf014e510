/*
 * Writes a new JVM options file next to the selected server.xml, whose content is never read. It
 * holds the existing jvm.options text with earlier yjpagent -agentpath/-agentlib arguments
 * stripped, followed by the agent option. The file is named by getProfiledFileName, and
 * getInstructions tells the user to rename it to jvm.options and restart.
 */
package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * Integrator for WebSphere Application Server V8.5 Liberty profile
 */
public final class WebSphereLibertyServer extends ServerScriptTarget {
  private static final String serverXmlName = "server.xml";
  private static final String jvmOptionsName = "jvm.options";

  public WebSphereLibertyServer() {
    super("WebSphere Application Server V8.5 _Liberty profile", "Servers' server.xml _location" +
        "\n(" + "<WLP_INSTALLATION_ROOT>/usr/servers/<SERVER_NAME>/".replace('/', File.separatorChar) + serverXmlName + "):");
  }

  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return pathname.isDirectory() || pathname.getName().equalsIgnoreCase(serverXmlName);
      }

      @Override
      public String getDescription() {
        return "Server configuration file (server.xml)";
      }
    };
  }

  @Override
  public String getInstructions(File serverConfigFile) {
    if (serverConfigFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // getAbsoluteFile makes sure a parent exists even when a bare relative name was selected.
    File dir = serverConfigFile.getAbsoluteFile().getParentFile();
    String jvmOptionsFileName = new File(dir, jvmOptionsName).getName();
    String profiledOptionsFileName = getProfiledFileName(jvmOptionsFileName);
    return "A new file with JVM options is created:\n\n" +
        dir.getAbsolutePath() + File.separator +
        profiledOptionsFileName + "\n\n" +
        "To profile the server:\n\n" +
        "1) [Recommended] Backup original '" + jvmOptionsFileName + "' if it exist\n" +
        "2) Rename '" + profiledOptionsFileName + "' to '" + jvmOptionsFileName + "'\n" +
        "3) Restart the server to enable changes";
  }

  @Override
  public boolean enableProfiling(File serverConfigFile) throws IOException {
    if (serverConfigFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // For a bare name, getParentFile is null, and new File(null, name) then resolves against the
    // working directory.
    File dir = serverConfigFile.getParentFile();
    File jvmOptionsFile = new File(dir, jvmOptionsName);
    StringBuilder newContent = new StringBuilder();
    if (jvmOptionsFile.exists()) {
      String jvmOptionsContent = FileUtils.readString(jvmOptionsFile);
      // Unquoted tokens that pass yjpagent to -agentpath or -agentlib are dropped, so an earlier
      // agent argument is not kept next to the new one. The delimiters are kept, so other lines
      // stay as they were.
      newContent.append(AgentOptions.removeYjpAgentArguments(jvmOptionsContent).trim());
    }
    // A separator is added only after existing text, so a missing or empty options file yields
    // just the agent line.
    if (newContent.length() != 0) {
      newContent.append(PlatformInfo.lineSeparator);
    }
    // Through getServerKey this also puts sessionname=WebSphereLiberty into the shared options.
    newContent.append(buildJvmOptions());
    File newJvmOptionsFile = new File(dir, getProfiledFileName(jvmOptionsFile.getName()));
    FileUtils.writeString(newJvmOptionsFile, newContent.toString());
    return true;
  }

  @Override
  String getServerKey() {
    return "WebSphereLiberty";
  }
}

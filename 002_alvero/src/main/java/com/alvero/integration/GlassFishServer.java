/*
 * Writes a copy of a domain config file in which a profiler element carrying the agent options
 * sits just before the first jvm-options element, after deleting any existing profiler element.
 * Searches run on a copy where each XML comment is overwritten with spaces, so commented-out tags
 * are ignored. Because the copy has the same length, every index found in it still applies to the
 * real text. The copy is written beside the original under getProfiledFileName, and
 * getInstructions tells the user to back up the original and rename the copy.
 */
package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * Integrator for Sun GlassFish Server
 */
public final class GlassFishServer extends ServerScriptTarget {
  private static final String serverXmlName = "server.xml";
  private static final String domainXmlName = "domain.xml";
  /**
   * The reluctant match ends each comment at its first "-->", and DOTALL lets a comment span
   * lines.
   */
  private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

  public GlassFishServer() {
    super("Glass_Fish", "Domain _configuration file" +
        "\n(" + "<SERVER_HOME>/domains/<DOMAIN_NAME>/config/".replace('/', File.separatorChar) + domainXmlName + " or " + serverXmlName + "):");
  }

  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return pathname.isDirectory()
            || pathname.getName().equalsIgnoreCase(domainXmlName)
            || pathname.getName().equalsIgnoreCase(serverXmlName);
      }

      @Override
      public String getDescription() {
        return "Domain configuration file (domain.xml or server.xml)";
      }
    };
  }

  @Override
  String getServerKey() {
    return "SunServer";
  }

  @Override
  public boolean enableProfiling(File configFile) throws IOException {
    if (configFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String configContent = FileUtils.readString(configFile);
    // The blanked copy is used only for searching; cutting and inserting act on configContent at
    // the same offsets.
    String blankedContent = blankMarkup(configContent);
    int profilerStart = blankedContent.indexOf("<profiler");
    if (profilerStart != -1) {
      // A closing tag is used if one exists; otherwise the self-closing "/>" is searched from the
      // opening tag onward.
      int profilerEnd = blankedContent.indexOf("</profiler>");
      int endTagLength = 0;
      if (profilerEnd != -1) {
        endTagLength = "</profiler>".length();
      } else {
        profilerEnd = blankedContent.indexOf("/>", profilerStart);
        if (profilerEnd == -1) {
          throw new IOException("Failed to parse " + configFile);
        }
        endTagLength = "/>".length();
      }
      // This removes the opening tag through the end tag. Offsets after the cut shift, so the
      // blanked copy is rebuilt before the next search.
      configContent = configContent.substring(0, profilerStart) + configContent.substring(profilerEnd + endTagLength);
      blankedContent = blankMarkup(configContent);
    }
    // After any old profiler element has been removed, this finds the first uncommented
    // jvm-options tag. The new element goes right before it, and a file without one is rejected.
    int jvmOptionsStart = blankedContent.indexOf("<jvm-options>");
    if (jvmOptionsStart == -1) {
      throw new IOException("Failed to parse " + configFile);
    }
    String result = configContent.substring(0, jvmOptionsStart) + buildProfilerElement() + configContent.substring(jvmOptionsStart);
    FileUtils.writeString(new File(configFile.getParent() + File.separator + getProfiledFileName(configFile.getName())), result);
    return true;
  }

  /**
   * Overwrites each comment character with a space and keeps the length, so offsets match the
   * input.
   */
  private String blankMarkup(String content) {
    if (content == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    StringBuilder buf = new StringBuilder(content);
    Matcher comment = COMMENT.matcher(content);
    while (comment.find()) {
      // blank out this comment
      for (int i = comment.start(); i < comment.end(); i++) {
        buf.setCharAt(i, ' ');
      }
    }
    return buf.toString();
  }

  /**
   * Besides the agent options, the element adds a second JVM option that sets ASQuickStartup to
   * false.
   */
  private String buildProfilerElement() {
    return "<profiler name=\"" + PlatformInfo.productName + "\" enabled=\"true\">\n" +
        "  <jvm-options>" + buildJvmOptions() + "</jvm-options>\n" +
        "  <jvm-options>-Dcom.sun.enterprise.server.ss.ASQuickStartup=false</jvm-options>\n" +
        "</profiler>\n\n";
  }

  @Override
  public String getInstructions(File serverConfigFile) {
    if (serverConfigFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String configFileName = serverConfigFile.getName();
    return "A new config file is created:\n\n" +
        serverConfigFile.getParentFile().getAbsolutePath() + File.separator +
        getProfiledFileName(configFileName) + "\n\n" +
        "To profile the server:\n\n" +
        "1) [Recommended] Backup original '" + configFileName + "'\n" +
        "2) Rename '" + getProfiledFileName(configFileName) + "' to '" + configFileName + "'\n" +
        "3) Start the application server";
  }
}

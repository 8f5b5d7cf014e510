/*
 * Copies the bundled agent binaries and licence text from classpath resources into a fresh
 * versioned directory under JIRA home, and records that directory in application properties so
 * later starts reuse it. The constructor reuses the stored directory when the stored version
 * matches and the directory still exists, and unpacks again otherwise. The properties are written
 * only after every resource is copied; on any IOException the current directory stays null, which
 * AgentDefaults reads through areBinariesUnpacked to fall back to the plain alvero root.
 */
package com.almworks.jira.alvero.agent;

import com.almworks.jira.alvero.AlveroConst;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentUnpacker {
  private static final Logger logger = LoggerFactory.getLogger(AgentUnpacker.class);

  /**
   * Binaries are read from the "/alvero/" resource directory on the classpath.
   */
  private static final String RESOURCE_PATH = "/" + AlveroConst.ALVERO_ROOT + "/";
  private static final Collection<String> RESOURCES;
  static {
    List<String> resources = new ArrayList<>();
    resources.add("license-redist.txt");
    for (String format : AlveroConst.BIN_FORMATS)
      for (String bitness : AlveroConst.BIN_BITNESSES)
        resources.add(String.format(format, bitness));
    // The set drops the repeated mac path, which ignores bitness, leaving six entries in insertion
    // order: the licence, two Windows, two Linux and one mac binary.
    RESOURCES = new LinkedHashSet<>(resources);
  }

  private final JiraHome myJiraHome;
  private final ApplicationProperties myProperties;

  /**
   * Relative to JIRA home; volatile so readers on other threads see the value set in the
   * constructor.
   */
  private volatile String myCurrentDir;

  public AgentUnpacker(JiraHome jiraHome, ApplicationProperties properties) {
    myJiraHome = jiraHome;
    myProperties = properties;

    String currentVer = myProperties.getString(AlveroConst.ALVERO_VERSION_KEY);
    String currentDir = myProperties.getString(AlveroConst.ALVERO_ROOT_KEY);
    if (shouldUnpack(currentVer, currentDir))
      unpack();
    else
      myCurrentDir = currentDir;
  }

  /**
   * Any stored version other than the constant, including none stored yet, forces a new unpack.
   */
  private boolean shouldUnpack(String currentVer, String currentDir) {
    if (!AlveroConst.ALVERO_VERSION.equals(currentVer))
      return true;
    if (currentDir == null || currentDir.length() == 0)
      return true;
    // Resolved against JIRA home, since unpack stores the directory relative to it.
    File dir = new File(myJiraHome.getHome(), currentDir);
    if (!dir.exists())
      return true;
    return false;
  }

  private void unpack() {
    logger.warn("unpacking AlveRo binaries");
    try {
      String directory = createDirectory();
      for (String resource : RESOURCES)
        unpackResource(directory, resource);
      myProperties.setString(AlveroConst.ALVERO_VERSION_KEY, AlveroConst.ALVERO_VERSION);
      myProperties.setString(AlveroConst.ALVERO_ROOT_KEY, directory);
      logger.warn("unpacked AlveRo {} binaries to {}", AlveroConst.ALVERO_VERSION,
        new File(directory).getAbsolutePath());
      myCurrentDir = directory;
    } catch (IOException e) {
      logger.error("error unpacking agent binaries", e);
      myCurrentDir = null;
    }
  }

  /**
   * Tries alvero/2015, then alvero/2015-1, -2 and so on, never reusing an existing directory;
   * returns the path relative to JIRA home.
   */
  private String createDirectory() throws IOException {
    String suffix = "";
    int attempt = 0;
    while (true) {
      String relative = new File(AlveroConst.ALVERO_ROOT, AlveroConst.ALVERO_VERSION + suffix).getPath();
      File absolute = new File(myJiraHome.getHome(), relative);
      if (!absolute.exists()) {
        // If mkdirs fails, no further suffix is tried; e.g. with alvero/2015 and alvero/2015-1
        // present, the third pass creates alvero/2015-2.
        if (absolute.mkdirs())
          return relative;
        else
          throw new IOException("Cannot create directory " + absolute.getAbsolutePath());
      }
      suffix = "-" + ++attempt;
    }
  }

  private void unpackResource(String directory, String resource) throws IOException {
    InputStream input = getClass().getResourceAsStream(RESOURCE_PATH + resource);
    if (input == null)
      throw new IOException("Cannot find resource " + resource);
    OutputStream output = null;
    try {
      File destDir = new File(myJiraHome.getHome(), directory);
      File destFile = new File(destDir, resource);
      if (destFile.exists())
        throw new IOException("File already exists " + destFile.getAbsolutePath());
      File parentDir = destFile.getParentFile();
      // Creates the subdirectories, such as win64, that the resource name contains.
      if (!parentDir.isDirectory() && !parentDir.mkdirs())
        throw new IOException("Cannot create directories for " + destFile.getAbsolutePath());
      output = new FileOutputStream(destFile);
      byte[] buffer = new byte[8192];
      int read;
      // Copies in 8 KB chunks until read returns -1 at the end of the stream.
      while ((read = input.read(buffer)) > 0)
        output.write(buffer, 0, read);
    } finally {
      // Both streams are closed even on failure; output is still null if the error came before it
      // was opened.
      closeStream(input);
      closeStream(output);
    }
  }

  private void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        logger.warn("Error closing stream", e);
      }
    }
  }

  public boolean areBinariesUnpacked() {
    return myCurrentDir != null;
  }

  public String getBinariesPath() {
    return myCurrentDir;
  }
}

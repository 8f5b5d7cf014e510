package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.launch.AgentLocator;
import com.alvero.util.Asserts;
import com.alvero.util.FileUtils;
import com.alvero.util.Util;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * Base class that defines what a backend has to implement in order to profiled *a* server.
 */
public abstract class ServerScriptTarget {

  /**
   * Generated scripts use the platform's line ending.
   */
  static final String newline = PlatformInfo.isWindows ? "\r\n" : "\n";

  /**
   * A descriptive title, indicating which server this integrator is for.
   */
  public final String title;

  /**
   * Text describing where to find the "main config" of the server.
   * Can be <code>null</code> if there's no specific file to select
   * (e.g. for the generic integrator).
   */
  public final String description;

  /**
   * Whether the server runs on a 64-bit JVM, which picks the agent library {@link AgentLocator} gives (default=false)
   */
  public boolean is64bit;

  /**
   * Agent options used to build the JVM options.
   */

  public final AgentOptions options;

  ServerScriptTarget(final String title, final String description) {
    if (title == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.title = title;
    this.description = description;
    // Each target owns its options. buildJvmOptions writes sessionname into them, and that stays
    // in place for later calls.
    this.options = new AgentOptions();
  }

  /**
   * Add/update the options so that the file gets profiled.
   * For conf files this usually means writing a modified copy with the options.
   * For files like *.bat and *.sh this usually means creating a copy file with the options.
   *
   * @param fileToModify the file to change, could be a bat/sh script or configuration file
   * @return <code>true</code> if the file has been modified, in case of script: whether it has been successfully saved
   */
  public abstract boolean enableProfiling(File fileToModify) throws IOException;

  /**
   * Builds output file for given input file, adding '_with_yjp' suffix and proper extension
   *
   * @param selectedFile the script selected by user in file chooser
   * @return output file for saving JVM options
   * @see #buildOutputFile(java.io.File, boolean)
   */
  public File getOutputFile(File selectedFile) {
    if (selectedFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Windows gets a .bat output, other platforms .sh.
    return buildOutputFile(selectedFile, PlatformInfo.isWindows);
  }

  /**
   * Builds output file for given input file, adding '_with_yjp' suffix and proper extension
   *
   * @param selectedFile the script selected by user in file chooser
   * @param useBatFile whether to use bat file for Windows
   * @return output file for saving JVM options
   */
  File buildOutputFile(File selectedFile, boolean useBatFile) {
    if (selectedFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    String oldFileName = selectedFile.getName();
    String extension = useBatFile ? ".bat" : ".sh";
    // The input's extension is dropped, and the output takes .bat or .sh from the flag alone, e.g.
    // "_with_yjp.sh" for a jar on Linux.
    String baseName = oldFileName.substring(0, oldFileName.length() - FileUtils.getExtension(oldFileName).length());
    return new File(selectedFile.getParent(), baseName + "_with_yjp" + extension);
  }

  /**
   * @return a filter that matches the file types supported by this integrator
   */
  public abstract FileFilter getFileFilter();

  /**
   * Builds header to place to *.sh and *.bat scripts.
   *
   * @return file header
   */
  final String getHeader() {
    // Windows headers use "rem" and CRLF; shell headers use "#" and always "\n".
    if (PlatformInfo.isWindows) {
      return "rem Generated with " + PlatformInfo.productName + newline + newline;
    } else {
      return getShellHeader();
    }
  }

  final String getShellHeader() {
    return "# Generated with " + PlatformInfo.productName + "\n\n";
  }

  /**
   * Builds agent options string for the server, using {@link #options} field and the server key as session name.
   *
   * @return profiler startup options
   */
  final String buildJvmOptions() {
    // Goes through putOption, so a sessionname already present in options is kept rather than
    // replaced.
    String serverKey = getServerKey();
    if (serverKey != null) {
      // Server keys must not contain spaces.
      if (serverKey.contains(" ")) Asserts.fail();
      options.putOption("sessionname=" + serverKey);
    }
    return AgentLocator.getAgentOption(AgentLocator.getAgentLibraryPath(is64bit), options.toOptionString());
  }

  /**
   * @return the session name to use for this server, or <code>null</code> for none
   */
  abstract String getServerKey();

  public final String getOptionsText() {
    return Util.removeUnderscore(title);
  }

  @Override
  public final String toString() {
    return getOptionsText();
  }

  /**
   * @return instructions to a user what to do to make it profile a server.
   *         Should only be called after <code>enableProfiling()</code> returned <code>true</code>
   */
  public String getInstructions(File fileToModify) {
    if (fileToModify == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return "Startup script to be used for profiling has been successfully created:\n\n" +
        getOutputFile(fileToModify);
  }

  /**
   * @param varName the name of the variable for which to build settings
   * @return a string that sets the specified system variable to the agent startup command line.
   */

  final String getEnvVarSetup(String varName) {
    if (PlatformInfo.isWindows) {
      // Prepends the agent option to the variable's current value: "set JAVA_OPTS=<agent>
      // %JAVA_OPTS%" on Windows, and a quoted "<agent> $JAVA_OPTS" assignment plus export
      // elsewhere.
      return "set " + varName + "=" + buildJvmOptions() + " %" + varName + "%" + newline;
    } else {
      return varName + "=\"" + buildJvmOptions() + " $" + varName + "\"" + newline
          + "export " + varName + newline;
    }
  }

  static String getProfiledFileName(String fileName) {
    if (fileName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Inserts "_yjp" before the extension. This is a different suffix from the "_with_yjp" used by
    // buildOutputFile.
    return FileUtils.removeExtension(fileName) + "_yjp" + FileUtils.getExtension(fileName);
  }
}

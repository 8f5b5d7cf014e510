/*
 * Describes a target with no config file to pick: the description is null, getServerKey returns
 * null so buildJvmOptions adds no sessionname option, and enableProfiling and getFileFilter throw
 * UnsupportedOperationException. Callers are left to show the public hint and help strings to the
 * user.
 */
package com.alvero.integration;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Special "Generic" target
 */
public final class GenericServer extends ServerScriptTarget {
  public static final String javaServerHint = "To enable profiling in a Java server, add the following JVM option:";
  public static final String serverHint = "To enable profiling in the server, add the following JVM option:";
  public static final String configHelp = "The way of adding the option depends on particular server. This can be done:\n" +
      "- by editing the server's startup script\n" +
      "- by editing the server's configuration file\n" +
      "- via an administrative control panel, etc.\n\n" +
      "If you have difficulties in finding how to specify the JVM options for your server,\n" +
      "please consult the server's documentation.\n";

  public GenericServer() {
    super("G_eneric server (use if your server is not on the list)", null);
  }

  /**
   * Null means buildJvmOptions skips putOption, so the options carry no session name.
   */
  @Override
  public String getServerKey() {
    return null;
  }

  /**
   * Nothing here edits a file, so calling this is an error.
   */
  @Override
  public boolean enableProfiling(File configFile) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FileFilter getFileFilter() {
    throw new UnsupportedOperationException();
  }
}

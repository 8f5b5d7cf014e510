/*
 * For a selected .sh script, writes a .sh wrapper that exports JAVA_OPTIONS with the agent options
 * and runs the original. For a selected .jar, writes a platform script that runs java with the
 * options and -jar start.jar. Any other file is rejected with a PresentableException.
 */
package com.alvero.integration;

import com.alvero.runtime.PresentableException;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * Supports Jetty integration via creating startup script.
 */
public final class JettyServer extends ServerScriptTarget {
  public JettyServer() {
    super("_Jetty", "_Jetty startup script (jetty.sh, jetty-cygwin.sh), or start.jar if you launch it directly:");
  }

  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        return pathname.isDirectory() ||
            pathname.getName().equalsIgnoreCase("start.jar") ||
            pathname.getName().equalsIgnoreCase("jetty.sh") ||
            pathname.getName().equalsIgnoreCase("jetty-cygwin.sh");
      }

      @Override
      public String getDescription() {
        return "jetty.sh, jetty-cygwin.sh, start.jar";
      }
    };
  }

  @Override
  String getServerKey() {
    return "Jetty";
  }

  @Override
  public boolean enableProfiling(File startFile) throws IOException {
    if (startFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (FileUtils.nameEndsWith(startFile, ".sh")) {
      // Passing false forces the .sh extension and the shell header on every platform, since the
      // input is a shell script. The original is run as "./name", so the wrapper must be started
      // from that script's directory.
      FileUtils.writeString(buildOutputFile(startFile, false),
          getShellHeader() +
          "JAVA_OPTIONS=\"" + buildJvmOptions() + "\"\n" +
          "export JAVA_OPTIONS\n" +
          "./" + startFile.getName() + "\n");
      return true;
    }
    if (FileUtils.nameEndsWith(startFile, ".jar")) {
      // getOutputFile picks .bat on Windows. The command always names start.jar, whatever the
      // selected jar is called, and resolves it against the working directory.
      FileUtils.writeString(getOutputFile(startFile),
          getHeader() + "java " + buildJvmOptions() + " -jar start.jar" + newline);
      return true;
    }
    throw new PresentableException("Cannot handle the selected file:\n\n"
        + FileUtils.getCanonicalOrAbsolutePath(startFile)
        + "\n\nPlease select .sh file or start.jar");
  }
}

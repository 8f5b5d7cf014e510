package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * The third entry of the server menu. Nothing server-specific is known of it, so it profiles the way
 * the script-wrapping targets do: a new script beside the selected one sets JAVA_OPTS to the agent
 * option and then runs the selected script.
 */
public class ThirdListedServer extends ServerScriptTarget {
  private final String myServerKey;

  public ThirdListedServer() {
    this("Third listed server", "ThirdListedServer");
  }

  /**
   * Package-private so subclasses such as FifthListedServer supply their own title and session
   * key.
   */
  ThirdListedServer(final String title, final String serverKey) {
    super(title, "Server _startup script:");
    myServerKey = serverKey;
  }

  @Override
  String getServerKey() {
    return myServerKey;
  }

  @Override
  public boolean enableProfiling(File startupScript) throws IOException {
    if (startupScript == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // The selected path is quoted so a path with spaces stays one argument; the original script is
    // left as it is.
    FileUtils.writeString(getOutputFile(startupScript),
        getHeader() + getEnvVarSetup("JAVA_OPTS") + "\"" + startupScript.getAbsolutePath() + "\"" + newline);
    // Always true once the file is written; a write failure throws instead.
    return true;
  }

  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        // Directories pass so the chooser can navigate into them; the extension follows the
        // platform's script type.
        return pathname.isDirectory() || FileUtils.nameEndsWith(pathname, PlatformInfo.isWindows ? ".bat" : ".sh");
      }

      @Override
      public String getDescription() {
        return PlatformInfo.isWindows ? "Startup script (*.bat)" : "Startup script (*.sh)";
      }
    };
  }
}

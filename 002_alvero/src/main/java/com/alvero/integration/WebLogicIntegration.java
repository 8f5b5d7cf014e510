/*
 * Puts profiler options into the JAVA_OPTIONS variable of a startup script, working through
 * LineRewritingServer. getScriptPreamble and rewriteLine divide the work. If the script already
 * assigns JAVA_OPTIONS, the preamble is empty, and each assignment is followed by a line that
 * prepends the built options. Otherwise the preamble is an environment-variable setup for
 * JAVA_OPTIONS.
 */
package com.alvero.integration;

import com.alvero.PlatformInfo;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class WebLogicIntegration extends LineRewritingServer {

  public WebLogicIntegration() {
    super("_WebLogic 9 and newer", "_WebLogic startup script\n(e.g. " +
        (
            PlatformInfo.isWindows
                ? "<BEA_HOME>\\user_projects\\domains\\<domain>\\startWebLogic.cmd"
                : "<BEA_HOME>/user_projects/domains/<domain>/startWebLogic.sh"
        )
        + "):");
  }

  @NotNull
  @Override
  public String getServerKey() {
    return "WebLogic";
  }

  @NotNull
  @Override
  String getScriptPreamble(@NotNull String[] scriptContents) {
    if (scriptContents == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // One assignment anywhere gives an empty preamble: a script containing JAVA_OPTIONS="-Xms256m"
    // gets none and relies on rewriteLine instead.
    for (String l : scriptContents) {
      if (PlatformInfo.isWindows) {
        if (l.startsWith("set JAVA_OPTIONS=")) return "";
      } else {
        if (l.startsWith("JAVA_OPTIONS=")) return "";
      }
    }
    return getEnvVarSetup("JAVA_OPTIONS");
  }

  @NotNull
  @Override
  String rewriteLine(@NotNull String line) {
    if (line == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (PlatformInfo.isWindows) {
      if (line.startsWith("set JAVA_OPTIONS=")) {
        // The original assignment stays and a second line reassigns the variable with the options
        // first, followed by the value just set; all other lines come back unchanged.
        return line + newline + "set JAVA_OPTIONS=" + buildJvmOptions() + " %JAVA_OPTIONS%";
      } else {
        return line;
      }
    } else {
      if (line.startsWith("JAVA_OPTIONS=")) {
        return line + newline + "JAVA_OPTIONS=\"" + buildJvmOptions() + " $JAVA_OPTIONS\"";
      } else {
        return line;
      }
    }
  }

  @NotNull
  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File f) {
        if (f == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (f.isDirectory()) return true;
        final String name = f.getName().toLowerCase();
        // Any name starting with start and ending in .cmd (Windows) or .sh passes, not only the
        // example script name.
        if (!name.startsWith("start")) return false;
        return name.endsWith(PlatformInfo.isWindows ? ".cmd" : ".sh");
      }

      @NotNull
      @Override
      public String getDescription() {
        return "WebLogic startup script " + (PlatformInfo.isWindows ? "(e.g. startWebLogic.cmd)" : "(e.g. startWebLogic.sh)");
      }
    };
  }

  @Override
  public boolean enableProfiling(@NotNull File startupFile) throws IOException {
    if (startupFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return super.enableProfiling(startupFile);
  }
}

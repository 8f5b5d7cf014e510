/*
 * Enables profiling for the startup forms this class targets, in two ways. For a recognised
 * Windows service executable, it writes a new script that reruns the executable with a service
 * name and --JvmOptions. For any other file, it defers to LineRewritingServer, which uses
 * rewriteLine. rewriteLine puts an environment-variable setup for TOMCAT_OPTS or JAVA_OPTS in
 * front of recognised launch lines and returns null for all other lines.
 */
package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.runtime.PresentableException;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class TomcatIntegration extends LineRewritingServer {
  public TomcatIntegration() {
    // The description names the Windows files on Windows and the shell script elsewhere, matching
    // what the file filter accepts.
    super("_Tomcat 3/4/5/6/7/8",
        "_Tomcat startup script\n(" +
            (PlatformInfo.isWindows ? "<TOMCAT_HOME>\\bin\\startup.bat or tomcat{5-8}.exe):" : "<TOMCAT_HOME>/bin/startup.sh):"));
  }

  @NotNull
  @Override
  public String getServerKey() {
    return "Tomcat";
  }


  @Override
  public boolean enableProfiling(@NotNull File startupFile) throws IOException {
    if (startupFile == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final String startupFileName = startupFile.getName();
    // Lower-casing makes the .exe test and the name lookup case-insensitive: Tomcat7.EXE maps to
    // //TS//Tomcat7, while the command keeps the name as given.
    final String lower = startupFileName.toLowerCase();
    if (lower.endsWith(".exe")) {
      final File newFile = getOutputFile(startupFile);
      // this path should be recognized only for Windows
      final String serviceName;
      if (lower.equals("tomcat5.exe")) {
        serviceName = "//TS//Tomcat5";
      } else if (lower.equals("tomcat6.exe")) {
        serviceName = "//TS//Tomcat6";
      } else if (lower.equals("tomcat7.exe")) {
        serviceName = "//TS//Tomcat7";
      } else if (lower.equals("tomcat8.exe")) {
        serviceName = "//TS//Tomcat8";
      } else {
        // An unlisted .exe name raises an exception instead of returning false, so no output file
        // is written.
        throw new PresentableException(
            "Unknown executable name: " + startupFileName + "; expected names: tomcat5.exe, tomcat6.exe, tomcat7.exe, tomcat8.exe");
      }
      // The new file holds the header and one command line: executable name, service name, and the
      // built options quoted inside --JvmOptions.
      FileUtils.writeString(newFile,
          getHeader() +
              startupFileName + ' ' + serviceName + " --JvmOptions=\"" + buildJvmOptions() + "\"" + newline
      );
      return true;
    } else {
      return super.enableProfiling(startupFile);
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
        if (PlatformInfo.isWindows) {
          // On Windows only startup.bat and the four service executables pass; elsewhere only
          // startup.sh does.
          return name.equals("startup.bat")
              || name.equals("tomcat5.exe")
              || name.equals("tomcat6.exe")
              || name.equals("tomcat7.exe")
              || name.equals("tomcat8.exe");
        } else {
          return name.equals("startup.sh");
        }
      }

      @NotNull
      @Override
      public String getDescription() {
        return PlatformInfo.isWindows ? "Tomcat startup script (startup.bat or tomcat*.exe)" : "Tomcat startup script (startup.sh)";
      }
    };
  }

  @Override
  String rewriteLine(@NotNull String line) {
    if (line == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (PlatformInfo.isWindows) {
      // Lines are matched by prefix, so whatever follows the matched text stays intact after the
      // prepended setup.
      if (line.startsWith("call \"%TOMCAT_HOME%\\bin\\tomcat\"")
          || line.startsWith("call \"%_TC_BIN_DIR%\\tomcat\"")) {
        return getEnvVarSetup("TOMCAT_OPTS") + line;
      }
      if (line.startsWith("call \"%EXECUTABLE%\" start %CMD_LINE_ARGS%")) {
        return getEnvVarSetup("JAVA_OPTS") + line;
      }
    } else {
      if (line.startsWith("$BASEDIR/tomcat.sh start")) {
        return getEnvVarSetup("TOMCAT_OPTS") + line;
      }
      if (line.startsWith("exec \"$PRGDIR\"/\"$EXECUTABLE\" start")) {
        return getEnvVarSetup("JAVA_OPTS") + line;
      }
    }
    // Returns null for every line that matches none of the patterns for the current platform.
    return null;
  }
}

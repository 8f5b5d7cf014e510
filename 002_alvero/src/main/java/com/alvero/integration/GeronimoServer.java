/*
 * Takes the server JAR and writes a profiling wrapper next to each known start script in its
 * directory that exists. enableProfiling clears generatedScripts, writeScript adds each file it
 * writes, and getInstructions lists them. For that reason getInstructions needs an earlier
 * successful enableProfiling call on the same instance. Each wrapper calls the original script,
 * passing the agent options either as a -J argument or through JAVA_OPTS.
 */
package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.runtime.PresentableException;
import com.alvero.util.Asserts;
import com.alvero.util.FileUtils;
import com.alvero.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public final class GeronimoServer extends ServerScriptTarget {
  /**
   * All generated scripts.
   */
  private final ArrayList generatedScripts = new ArrayList();

  public GeronimoServer() {
    // The path hint uses the platform separator, e.g. "<GERONIMO_HOME>\bin\server.jar" on Windows.
    super("_Geronimo", "_Geronimo server JAR file " + "(<GERONIMO_HOME>/bin/server.jar):".replace('/', File.separatorChar));
  }

  @Override
  public String getServerKey() {
    return "Geronimo";
  }

  @Override
  public boolean enableProfiling(File serverJar) throws IOException {
    if (serverJar == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Clearing keeps a repeated call from listing scripts written by an earlier run.
    generatedScripts.clear();
    File binDir = serverJar.getParentFile();
    // getParentFile is null for a bare name with no directory part; that case is logged and
    // reported as "<null>".
    if (binDir == null || !binDir.isDirectory()) {
      String binDirPath = binDir != null ? FileUtils.getCanonicalOrAbsolutePath(binDir) : "<null>";
      Log.writeLog("geronimo: " + serverJar.getPath() + " " + binDirPath);
      throw new PresentableException("Not a directory: " + binDirPath);
    }

    if (PlatformInfo.isWindows) {
      // Both scripts are tried and each is skipped if absent. On Windows, backslashes inside the
      // -J argument become forward slashes.
      writeScript(binDir, "start-server.bat", "start-server.bat -J \"" + buildJvmOptions().replace('\\', '/') + "\"" + newline);
      writeScript(binDir, "startup.bat", getEnvVarSetup("JAVA_OPTS") + "startup.bat" + newline);
    } else {
      writeScript(binDir, "start-server", "./start-server -J \"" + buildJvmOptions() + "\"" + newline);
      writeScript(binDir, "startup.sh", getEnvVarSetup("JAVA_OPTS") + "./startup.sh" + newline);
    }
    // This fails only when neither start script existed, since writeScript records every file it
    // writes.
    if (generatedScripts.isEmpty()) {
      String message = PlatformInfo.isWindows ? "Neither 'start-server.bat' nor 'startup.bat' found" : "Neither 'start-server' nor 'startup.sh' found";
      throw new PresentableException(message);
    }
    return true;
  }

  /**
   * Does nothing when the original script is missing. Otherwise it writes the header plus the
   * command to the file from getOutputFile, which adds the _with_yjp suffix and a platform
   * extension.
   */
  private void writeScript(File binDir, String scriptName, String scriptToRun) throws IOException {
    File script = new File(binDir, scriptName);
    if (!script.exists()) {
      return;
    }
    File scriptOut = getOutputFile(script);
    FileUtils.writeString(scriptOut, getHeader() + scriptToRun);
    generatedScripts.add(scriptOut);
  }

  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Directories are accepted so the chooser can navigate to server.jar.
        return pathname.isDirectory() ||
            pathname.getName().equalsIgnoreCase("server.jar");
      }

      @Override
      public String getDescription() {
        return "Geronimo server JAR file (server.jar)";
      }
    };
  }

  @Override
  public String getInstructions(File serverJar) {
    if (serverJar == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // An empty list means enableProfiling has not succeeded on this instance.
    if (generatedScripts.isEmpty()) {
      Asserts.fail();
    }
    StringBuilder sb = new StringBuilder(256);
    sb.append(generatedScripts.size() == 1 ?
        "Startup script to be used for profiling has been successfully created:\n" :
		"Startup scripts to be used for profiling have been successfully created:\n");
    for (int i = 0, n = generatedScripts.size(); i < n; ++i) {
      File file = (File) generatedScripts.get(i);
      sb.append('\n').append(FileUtils.getCanonicalOrAbsolutePath(file));
    }
    return sb.toString();
  }
}

/*
 * Adds profiler options to the genericJvmArguments attribute of a jvmEntries element in a server
 * XML configuration, and writes the result to a profiled copy beside the original. enableProfiling
 * needs a processDefinitions child under the root and creates jvmEntries if it is absent. It
 * strips earlier agent arguments from the attribute and appends the freshly built options.
 * getInstructions then tells the user to swap the profiled file in.
 */
package com.alvero.integration;

import com.alvero.util.ChildElementIterator;
import com.alvero.util.XmlUtil;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class WebSphereIntegration extends ServerScriptTarget {

  /**
   * One name shared by the file filter, its description and the prompt path, so all three agree.
   */
  private static final String CONFIG_FILE_NAME = "server.xml";
  private static final String GENERIC_JVM_ARGUMENTS = "genericJvmArguments";

  public WebSphereIntegration() {
    // The two path fragments swap '/' for the platform separator; CONFIG_FILE_NAME holds no
    // separator and is appended as is.
    super("WebSp_here Application Server 7 or newer",
        "Server _configuration file\n"
            + "(<WS__HOME>/profiles/<APP_SERVER_NAME>/config/cells/<CELL_NAME>\n"
                .replace('/', File.separatorChar)
            + "/nodes/<NODE_NAME>/servers/<SERVER_NAME>/".replace('/', File.separatorChar)
            + CONFIG_FILE_NAME
            + "):");
  }

  @NotNull
  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File f) {
        return f.isDirectory() || f.getName().equalsIgnoreCase(CONFIG_FILE_NAME);
      }

      @NotNull
      @Override
      public String getDescription() {
        return "Server configuration file (" + CONFIG_FILE_NAME + ")";
      }
    };
  }

  @NotNull
  @Override
  public String getInstructions(@NotNull File configFile) {
    final String configFileName = configFile.getName();
    return "A new config file is created:\n\n" + configFile.getParentFile().getAbsolutePath() + File.separator +
        getProfiledFileName(configFileName) + "\n\n" +
        "To profile the server:\n\n" +
        "1) [Recommended] Backup original '" + configFileName + "'\n" +
        "2) Rename '" + getProfiledFileName(configFileName) + "' to '" + configFileName + "'\n" +
        "3) Start IBM WebSphere Application Server";
  }

  @Override
  public boolean enableProfiling(@NotNull File configFile) throws IOException {
    final Document doc = XmlUtil.readDocument(configFile);
    Element top = doc.getDocumentElement();
    top = ChildElementIterator.findChild(top, "processDefinitions");
    // Without a processDefinitions child the file is not recognised, and false is returned before
    // anything is written.
    if (top == null) return false;

    Element currentJvmEntries = ChildElementIterator.findChild(top, "jvmEntries");
    // A newly created jvmEntries is appended as the last child and starts with no arguments.
    if (currentJvmEntries == null) {
      currentJvmEntries = doc.createElement("jvmEntries");
      top.appendChild(currentJvmEntries);
    }

    // DOM getAttribute returns an empty string for a missing attribute, so an absent
    // genericJvmArguments falls through to the empty case below.
    String genericJvmArguments = currentJvmEntries.getAttribute(GENERIC_JVM_ARGUMENTS);
    genericJvmArguments = AgentOptions.removeYjpAgentArguments(genericJvmArguments);
    final String options = buildJvmOptions();
    // An existing value -Xmx1g with options O becomes "-Xmx1g O"; an empty value becomes just O,
    // with no leading space.
    genericJvmArguments = genericJvmArguments.isEmpty() ? options : genericJvmArguments + ' ' + options;
    currentJvmEntries.setAttribute(GENERIC_JVM_ARGUMENTS, genericJvmArguments);

    String fileName = configFile.getName();
    fileName = getProfiledFileName(fileName);
    final File outputDir = configFile.getParentFile();
    XmlUtil.writeDocument(doc, new File(outputDir, fileName));
    return true;
  }

  @NotNull
  @Override
  String getServerKey() {
    return "WebSphere";
  }
}

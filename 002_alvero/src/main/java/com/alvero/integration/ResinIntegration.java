/*
 * Adds profiler JVM arguments to a server XML configuration whose root element is named resin, and
 * writes the result as a separate profiled file beside the original. enableProfiling visits every
 * cluster child of the root and makes sure it has a server-default element. It strips jvm-arg
 * elements that hold only agent arguments, then inserts one new jvm-arg with the built options
 * ahead of any that remain. insertOrAppend and removeEmptyJvmArgs perform the DOM edits, and
 * getInstructions tells the user to swap the profiled file in.
 */
package com.alvero.integration;

import com.alvero.util.ChildElementIterator;
import com.alvero.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ResinIntegration extends ServerScriptTarget {

  public ResinIntegration() {
    super("Re_sin 3.1/4", "Resin _configuration file (<RESIN_HOME>/conf/resin.xml or <RESIN_HOME>/conf/resin.conf):");
  }

  @NotNull
  @Override
  public FileFilter getFileFilter() {
    return new FileFilter() {
      @Override
      public boolean accept(@NotNull File f) {
        // Directories pass so the chooser can be navigated; the two file names match regardless of
        // case.
        return f.isDirectory() || f.getName().equalsIgnoreCase("resin.xml") || f.getName().equalsIgnoreCase("resin.conf");
      }

      @NotNull
      @Override
      public String getDescription() {
        return "Server configuration file (resin.xml, resin.conf)";
      }
    };
  }

  @NotNull
  @Override
  public String getInstructions(@NotNull File configFile) {
    final String configFileName = configFile.getName();
    // The path shown is built with the same getProfiledFileName call as the one enableProfiling
    // writes to, so the two always agree.
    return "A new config file is created:\n\n" + configFile.getParentFile().getAbsolutePath() + File.separator +
        getProfiledFileName(configFileName) + "\n\n" +
        "To profile the server:\n\n" +
        "1) [Recommended] Backup original '" + configFileName + "'\n" +
        "2) Rename '" + getProfiledFileName(configFileName) + "' to '" + configFileName + "'\n" +
        "3) Start the server";
  }

  @Override
  public boolean enableProfiling(@NotNull File configFile) throws IOException {
    final String fileName = configFile.getName();

    final Document doc = XmlUtil.readDocument(configFile);
    final Element documentElement = doc.getDocumentElement();
    // An absent root or a different root tag means the file is not recognised; returning false
    // before writing lets integrate report it.
    if (documentElement == null || !"resin".equals(documentElement.getTagName())) {
      return false;
    }

    // A document with no cluster element still returns true and is written with no jvm-arg added.
    for (Element cluster : new ChildElementIterator(documentElement, "cluster")) {
      Element serverDefault = ChildElementIterator.findChild(cluster, "server-default");
      if (serverDefault == null) {
        serverDefault = doc.createElement("server-default");
        // A new server-default goes before the cluster's first child element, or is appended when
        // the cluster has none.
        insertOrAppend(new ChildElementIterator(cluster), cluster, serverDefault);
      }

      Element jvmArg = doc.createElement("jvm-arg");
      // A fresh element is made for each cluster because a DOM node can be attached under only one
      // parent.
      jvmArg.setTextContent(buildJvmOptions());

      // Drop jvm-arg elements left empty once profiler agent arguments are removed
      removeEmptyJvmArgs(serverDefault);

      // Insert in the beginning of existing jvm-arg elements (if any)
      insertOrAppend(new ChildElementIterator(serverDefault, "jvm-arg"), serverDefault, jvmArg);
    }

    final File outputDir = configFile.getParentFile();
    final String outputFileName = getProfiledFileName(fileName);

    final File resultFile = new File(outputDir, outputFileName);
    XmlUtil.writeDocument(doc, resultFile);
    return true;
  }

  /**
   * Places newElement before the first element the iterator yields, or as the last child of parent
   * when the iterator yields nothing.
   */
  private static void insertOrAppend(@NotNull ChildElementIterator iterator, @NotNull Element parent, Element newElement) {
    if (iterator == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (parent == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (iterator.hasNextElement()) {
      final Element sibling = iterator.nextElement();
      parent.insertBefore(newElement, sibling); // Insert newElement before sibling
    }
    else {
      parent.appendChild(newElement); // Insert newElement as last child
    }
  }

  private static void removeEmptyJvmArgs(@NotNull Element parent) {
    if (parent == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final ChildElementIterator jvmArgs = new ChildElementIterator(parent, "jvm-arg");
    // Matches are collected first and removed afterwards, so nothing is detached while the
    // iterator is still walking the children.
    final ArrayList<Element> toDelete = new ArrayList<Element>();
    while (jvmArgs.hasNextElement()) {
      final Element next = jvmArgs.nextElement();
      final String textContent = next.getTextContent();
      final String withoutProfilerArgs = AgentOptions.removeYjpAgentArguments(textContent);
      // A jvm-arg whose text is only agent arguments reduces to blank and is deleted, so arguments
      // left from an earlier integration are not kept next to the new ones.
      if (withoutProfilerArgs.trim().isEmpty()) {
        toDelete.add(next);
      }
    }
    for (Element element : toDelete) {
      parent.removeChild(element);
    }
  }

  @NotNull
  @Override
  String getServerKey() {
    return "Resin";
  }
}

/*
 * Writes an XML file with an attribute, a comment, an entity and whitespace, reads it and writes a
 * copy. Rereading the copy must give an equal node. An unclosed element must make readDocument
 * throw IOException.
 */
package com.alvero.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XmlUtilTest {
  @Rule
  public TemporaryFolder myDir = new TemporaryFolder();

  @Test
  public void roundTripKeepsTheDocumentAndBadXmlIsAnIOException() throws Exception {
    File in = myDir.newFile("resin.xml");
    FileUtils.writeString(in, "<resin a=\"1\"><!-- note --><cluster id=\"app\">\n  <jvm-arg>-Xmx1g &amp; more</jvm-arg>\n</cluster></resin>");
    Document doc = XmlUtil.readDocument(in);
    File out = new File(myDir.getRoot(), "resin_copy.xml");
    XmlUtil.writeDocument(doc, out);
    // isEqualNode compares structure and values, so the comment, the attribute and the escaped
    // text must all survive the round trip.
    assertTrue(FileUtils.readString(out), XmlUtil.readDocument(out).isEqualNode(doc));

    FileUtils.writeString(in, "<resin><cluster></resin>");
    try {
      XmlUtil.readDocument(in);
      fail();
    } catch (IOException expected) {
    }
  }
}

/*
 * Parses a file into a DOM Document and serializes a Document back to a file, using default JAXP
 * factories. Null arguments fail with IllegalArgumentException. Parser, configuration and
 * transformer failures are rewrapped as an IOException that names the file, while an IOException
 * from parsing passes through unchanged.
 */
package com.alvero.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Reads and writes whole XML files through the JDK's DOM; parser and writer failures come out as
 * IOException.
 */
public final class XmlUtil {
  @NotNull
  public static Document readDocument(@NotNull File file) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    } catch (IOException e) {
      // Rethrown as it is, so I/O errors keep their own type and message rather than being
      // wrapped.
      throw e;
    } catch (Exception e) {
      throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
    }
  }

  public static void writeDocument(@NotNull Document document, @NotNull File file) throws IOException {
    if (document == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (file == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Opening the stream creates or truncates the file before any output is produced.
    final OutputStream out = new FileOutputStream(file);
    try {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
    } catch (Exception e) {
      throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
    } finally {
      // Closed in finally, so the stream is released whether the transform succeeds or throws.
      out.close();
    }
  }
}

/*
 * Walks the direct child nodes of a DOM element, yielding only nodes that are elements and, when a
 * tag name is given, whose tag name matches it. One cursor, position, is shared by hasNextElement,
 * nextElement, count and every Iterator returned by iterator(), so they all advance the same state
 * and a traversal cannot be restarted. hasNextElement moves the cursor past non-matching nodes,
 * and nextElement then consumes the node it stopped on. Static helpers find the first matching
 * child, read trimmed attribute values with defaults or a failure, and serialize an element's
 * children to text.
 */
package com.alvero.util;

import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
// Iterator over child elements of a given element
//
public final class ChildElementIterator implements Iterable<Element> {
  /**
   * Fetched once in the constructor; a DOM NodeList is live, so adding or removing children during
   * iteration shifts the indexes the cursor relies on.
   */
  private final NodeList childNodes;
  private final String tagName;
  /**
   * Index of the next child node to examine; it only moves forward, except that count() puts it
   * back.
   */
  private int position;

  public ChildElementIterator(Element element) {
    // A null tag name makes every child element match.
    this(element, null);
  }

  public ChildElementIterator(Element element, String tagName) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.tagName = tagName;
    childNodes = element.getChildNodes();
    position = 0;
  }

  /**
   * Stops on a matching node without consuming it, so repeated calls return the same answer; e.g.
   * children [text, <a>, comment, <b>] with tag "b" move position from 0 to 3 and return true.
   */
  public boolean hasNextElement() {
    final int length = childNodes.getLength();
    while (position < length) {
      final Node node = childNodes.item(position);
      if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
        return true;
      }
      position++;
    }
    return false;
  }

  public Element nextElement() {
    if (!hasNextElement()) {
      throw new IllegalStateException();
    }
    // The post-increment consumes the match that hasNextElement left at position.
    final Element element = (Element) childNodes.item(position++);
    if (element == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return element;
  }

  @Override
  public Iterator<Element> iterator() {
    return new Iterator<Element>() {
      @Override
      public boolean hasNext() {
        return hasNextElement();
      }

      @Override
      public Element next() {
        return nextElement();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Counts only the matches from the current cursor onward, then restores the cursor so a later
   * traversal still sees them.
   */
  public int count() {
    int count = 0;
    int savedPosition = position;
    while (hasNextElement()) {
      nextElement();
      count++;
    }
    position = savedPosition;
    return count;
  }

  public static Element findChild(final Element element, final String tagName) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (tagName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final ChildElementIterator iterator = new ChildElementIterator(element, tagName);
    // Returns the first matching child, or null when there is none.
    return iterator.hasNextElement() ? iterator.nextElement() : null;
  }

  public static String getAttribute(final Element element, final String attributeName) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (attributeName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final Attr attr = element.getAttributeNode(attributeName);
    // An absent attribute gives null, while a present but blank one gives an empty string.
    return (attr != null) ? attr.getValue().trim() : null;
  }

  public static String getRequiredAttribute(final Element element, final String attributeName) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (attributeName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final String value = getAttribute(element, attributeName);
    if (value == null) {
      throw new RuntimeException("attribute required: " + attributeName);
    }
    return value;
  }

  public static boolean getBooleanAttribute(Element element, String name, boolean defaultValue) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final Attr attr = element.getAttributeNode(name);
    if (attr == null) {
      return defaultValue;
    }
    // Only "true", in any letter case, gives true; any other present value such as "yes" or "1"
    // gives false rather than the default.
    return Boolean.valueOf(attr.getValue().trim());
  }

  public static int getIntAttribute(Element element, String name, int defaultValue) {
    if (element == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final Attr attr = element.getAttributeNode(name);
    if (attr == null) {
      return defaultValue;
    }
    try {
      // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" or a number outside the
      // int range falls back to the default.
      return Integer.parseInt(attr.getValue().trim(), 10);
    } catch (NumberFormatException x) {
      return defaultValue;
    }
  }

  public static String toXmlString(Element e) throws Exception {
    if (e == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return serialize(e, TransformerFactory.newInstance().newTransformer());
  }

  private static String serialize(Element e, final Transformer transformer) throws Exception {
    if (e == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (transformer == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final StringWriter stringWriter = new StringWriter();
    final StreamResult streamResult = new StreamResult(stringWriter);
    // Each child is transformed separately, so the declaration is switched off to keep one from
    // being written before every child.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    final NodeList nodes = e.getChildNodes();
    // Only the children are written, not the element's own start and end tags, and their text is
    // appended in order to one writer.
    for (int i = 0; i < nodes.getLength(); i++) {
      final Node n = nodes.item(i);
      transformer.transform(new DOMSource(n), streamResult);
      stringWriter.flush();
    }
    return stringWriter.toString().trim();
  }
}

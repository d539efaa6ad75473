package com.melvador.edireader.util.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static access to the values of the element children of a segment in an EDI DOM, such as
 * {@code <element Id="HL01">1</element>}.
 */
public final class NodeValues {

  private NodeValues() {
  }

  /**
   * @return the child element of the segment whose Id is the name, or null
   */
  public static Node child(Node segment, String name) {
    for (Node n = segment.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && "element".equals(n.getNodeName()) && name.equals(((Element) n).getAttribute("Id")))
        return n;
    return null;
  }

  /**
   * @return the text of the node; null for a null node
   */
  public static String text(Node node) {
    return node == null ? null : node.getTextContent();
  }

  /**
   * Sets the text of the segment's element with the Id, appending the element when the segment
   * has none yet. Child elements of the element, such as sub-elements, are kept.
   */
  public static void setValue(Node segment, String name, String value) {
    Node element = child(segment, name);
    final Document document = segment.getOwnerDocument();
    if (element == null) {
      final Element created = document.createElement("element");
      created.setAttribute("Id", name);
      element = segment.appendChild(created);
    }
    for (Node n = element.getFirstChild(); n != null; ) {
      final Node next = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE)
        element.removeChild(n);
      n = next;
    }
    if (value != null && !value.isEmpty())
      element.insertBefore(document.createTextNode(value), element.getFirstChild());
  }
}

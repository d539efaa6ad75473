package com.melvador.edireader.util.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the DOM of EDI as EDIReader produces it: segments holding elements whose Id is the
 * segment Id plus a two-digit position, such as "REF02".
 */
public abstract class EdiDom {

    private EdiDom() {
    }

    /**
     * The text of an element or sub-element, held in its first child; null when the node is null
     * or holds no text, as a composite does.
     */
    public static String valueOfElement(Node node) {
        if (node == null)
            return null;
        Node text = node.getFirstChild();
        if (text == null || text.getNodeType() != Node.TEXT_NODE)
            return null;
        return text.getNodeValue();
    }

    /**
     * The first direct child element whose Id attribute is the given id, or null.
     */
    public static Node findChildWithId(Element parent, String id) {
        return NodeUtils.findById(parent, id);
    }

    /**
     * Sets the text of the segment's element having the given Id, replacing its current text.
     * Nothing is set when the segment has no such element.
     */
    public static void setValue(Element segment, String elementId, String value) {
        Node element = findChildWithId(segment, elementId);
        if (element == null)
            return;
        while (element.getFirstChild() != null)
            element.removeChild(element.getFirstChild());
        element.appendChild(element.getOwnerDocument().createTextNode(value));
    }

    /**
     * True when the first child element of the loop is a segment with the given Id.
     */
    public static boolean loopStartsWithSegment(Element loop, String segmentId) {
        for (Element child : new ChildElements(loop))
            return "segment".equals(child.getTagName()) && segmentId != null && segmentId.equals(child.getAttribute("Id"));
        return false;
    }
}

package com.melvador.edireader.util.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static queries on the DOM of EDI, where segments and elements carry an Id attribute.
 */
public final class NodeUtils {

    private NodeUtils() {
    }

    /**
     * @return the first child element of the node whose Id attribute is the given one, or null
     */
    public static Node findById(Node node, String id) {
        if (node == null) return null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && id.equals(((Element) child).getAttribute("Id"))) return child;
        }
        return null;
    }

    /**
     * @return the text the node holds, for a document that of its root, or null for no node
     */
    public static String asText(Node node) {
        if (node instanceof Document) node = ((Document) node).getDocumentElement();
        return node == null ? null : node.getTextContent();
    }
}

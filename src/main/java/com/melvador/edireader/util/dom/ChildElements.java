package com.melvador.edireader.util.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The direct child elements of a node, optionally only those with a given tag name, in document
 * order. The children are collected when constructed, so the DOM may be changed while iterating.
 */
public class ChildElements implements Iterable<Element> {

    private final List<Element> elements = new ArrayList<>();

    public ChildElements(Node parent) {
        this(parent, null);
    }

    public ChildElements(Node parent, String tag) {
        NodeList childNodes = parent.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(child.getNodeName())))
                elements.add((Element) child);
        }
    }

    @Override
    public Iterator<Element> iterator() {
        return elements.iterator();
    }
}

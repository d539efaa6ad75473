/*
 * Builds a DOM Document from the SAX events it receives, as the handler that DocumentUtil hands to
 * an EDIReader. startDocument must come first: it creates a new empty document, and getDocument
 * returns null until then. Each startElement appends a new element under the current node and
 * moves down into it, and each endElement moves back up to the parent, so the events must nest
 * properly.
 */
package com.melvador.edireader.util.dom;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that builds a DOM of the events it receives.
 */
public class DomBuildingSaxHandler extends DefaultHandler {

    private Document document;
    /**
     * The node that new elements and text are appended to; it starts at the document.
     */
    private Node current;

    public Document getDocument() {
        return document;
    }

    @Override
    public void startDocument() throws SAXException {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        current = document;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The qualified name is used, falling back to the local name when it is empty, so the
        // handler works with namespace-aware and plain parsers alike; attribute names are chosen
        // the same way.
        Element element = document.createElement(qName == null || qName.length() == 0 ? localName : qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            element.setAttribute(name == null || name.length() == 0 ? attributes.getLocalName(i) : name, attributes.getValue(i));
        }
        current.appendChild(element);
        current = element;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        current = current.getParentNode();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // A Document cannot take text children, so character data outside the root element is
        // dropped.
        if (current != document)
            current.appendChild(document.createTextNode(new String(ch, start, length)));
    }
}

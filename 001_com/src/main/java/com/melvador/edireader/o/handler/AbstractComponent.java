package com.melvador.edireader.o.handler;

import com.melvador.edireader.EDIAttributes;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that presents each element to its subclass once the element's text is known, as
 * onStartElement(uri, name, text, attributes) and onEndElement(uri, name). The start of an element
 * is held back until the next start or end arrives.
 */
public abstract class AbstractComponent extends DefaultHandler {
    private boolean pending;
    private String pendingUri;
    private String pendingName;
    private EDIAttributes pendingAttributes;
    private final StringBuilder pendingText = new StringBuilder();

    protected AbstractComponent() {
    }

    /**
     * @param quiet accepted for subclasses that pass it; it changes nothing here
     */
    protected AbstractComponent(boolean quiet) {
        this();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        flush();
        pending = true;
        pendingUri = uri;
        pendingName = localName == null || localName.isEmpty() ? qName : localName;
        pendingAttributes = new EDIAttributes();
        pendingAttributes.setAttributes(atts);
        pendingText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (pending) pendingText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        flush();
        onEndElement(uri, localName == null || localName.isEmpty() ? qName : localName);
    }

    private void flush() throws SAXException {
        if (pending) {
            pending = false;
            onStartElement(pendingUri, pendingName, pendingText.toString(), pendingAttributes);
        }
    }

    /**
     * Called for each element with the text it holds ("" for none).
     */
    public abstract void onStartElement(String uri, String localName, String data, EDIAttributes attributes) throws SAXException;

    /**
     * Called at the end of each element.
     */
    public abstract void onEndElement(String uri, String localName) throws SAXException;
}

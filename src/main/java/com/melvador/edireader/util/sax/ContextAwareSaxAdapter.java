package com.melvador.edireader.util.sax;

import com.melvador.edireader.EDIAttributes;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A ContentHandler that hands each element to start() together with its character data, and its
 * end to end(). A start is held back until the next start or end, by which time its data (null
 * when it has none) has arrived.
 */
public abstract class ContextAwareSaxAdapter extends DefaultHandler {
    private String pendingUri;
    private String pendingName;
    private EDIAttributes pendingAttributes;
    private String pendingData;

    public abstract void start(String uri, String name, String data, EDIAttributes attributes) throws SAXException;

    public abstract void end(String uri, String name) throws SAXException;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        flush();
        pendingUri = uri;
        pendingName = localName == null || localName.isEmpty() ? qName : localName;
        pendingAttributes = new EDIAttributes();
        pendingAttributes.setAttributes(attributes);
        pendingData = null;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (pendingName != null)
            pendingData = pendingData == null ? new String(ch, start, length) : pendingData + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        flush();
        end(uri, localName == null || localName.isEmpty() ? qName : localName);
    }

    private void flush() throws SAXException {
        if (pendingName != null) {
            String name = pendingName;
            pendingName = null;
            start(pendingUri, name, pendingData, pendingAttributes);
        }
    }
}

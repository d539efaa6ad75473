package com.melvador.edireader.util.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The start of an element held in a queue, together with the character data that followed it.
 */
public class QueuedStartItem extends QueuedItem {
    private final Attributes attributes;
    private String data;

    /**
     * The character counts are not kept.
     */
    public QueuedStartItem(String uri, String localName, String qName, Attributes attributes, int charCount, int segmentCharCount) {
        super(uri, localName, qName);
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * The character data of the element, or null when it has none.
     */
    public String getData() {
        return data;
    }

    /**
     * Appends text to the element's data; a null text adds nothing.
     */
    public void addData(String text) {
        if (text != null)
            data = data == null ? text : data + text;
    }

    /**
     * Passes the start on to the handler, followed by the element's data, if any.
     */
    @Override
    public void sendTo(ContentHandler handler) throws SAXException {
        handler.startElement(getUri(), getLocalName(), getQName(), attributes);
        if (data != null)
            handler.characters(data.toCharArray(), 0, data.length());
    }
}

package com.melvador.edireader.util.sax;

import org.xml.sax.Attributes;

/**
 * The start of an element held in a queue, together with the character data that followed it.
 */
public class QueuedStartItem extends QueuedItem {
    private final Attributes attributes;
    private final int charCount;
    private final int segmentCharCount;
    private String data;

    public QueuedStartItem(String uri, String localName, String qName, Attributes attributes, int charCount, int segmentCharCount) {
        super(uri, localName, qName);
        this.attributes = attributes;
        this.charCount = charCount;
        this.segmentCharCount = segmentCharCount;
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
}

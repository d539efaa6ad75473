package com.melvador.edireader.o.handler;

import com.melvador.edireader.EDIAttributes;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The start of an element, held back by a reader that looks ahead, together with the text that
 * the element holds.
 */
public class ElementRule extends ParsedToken {
    private final String uri;
    private final String localName;
    private final String qName;
    private final EDIAttributes attributes;
    private String name = "";

    /**
     * The two counts are the character counts of the reader's SAX events, which this class does
     * not use.
     */
    public ElementRule(String uri, String localName, String qName, EDIAttributes attributes, int charCount, int segmentCharCount) {
        this.uri = uri;
        this.localName = localName;
        this.qName = qName;
        this.attributes = attributes;
    }

    public String getElementName() {
        return localName;
    }

    public EDIAttributes getAttributes() {
        return attributes;
    }

    /**
     * @return the text of the element, such as the value of a data element
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    @Override
    public void replay(ContentHandler handler) throws SAXException {
        handler.startElement(uri, localName, qName, attributes);
    }
}

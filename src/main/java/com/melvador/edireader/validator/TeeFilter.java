/*
 * Duplicates SAX events: the filter's own content handler receives each overridden event first,
 * then the secondary handler, if set, receives the same arguments. Only the document start and
 * end, element start and end, and character events are duplicated; other events inherited from
 * XMLFilterImpl reach only the main handler.
 */
package com.melvador.edireader.validator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XMLFilter that passes every content event both to its content handler and to a secondary
 * handler.
 */
public class TeeFilter extends XMLFilterImpl {
    /**
     * Null until set, in which case events go to the main handler alone.
     */
    private ContentHandler secondarySaxHandler;

    public TeeFilter(XMLReader parent) {
        super(parent);
    }

    public void setSecondarySaxHandler(ContentHandler secondarySaxHandler) {
        this.secondarySaxHandler = secondarySaxHandler;
    }

    @Override
    public void startDocument() throws SAXException {
        // Calling super first means an exception from the main handler stops the event before the
        // secondary handler sees it.
        super.startDocument();
        if (secondarySaxHandler != null) secondarySaxHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        if (secondarySaxHandler != null) secondarySaxHandler.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, localName, qName, atts);
        if (secondarySaxHandler != null) secondarySaxHandler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (secondarySaxHandler != null) secondarySaxHandler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Both handlers receive the same array reference with the same start and length.
        super.characters(ch, start, length);
        if (secondarySaxHandler != null) secondarySaxHandler.characters(ch, start, length);
    }
}

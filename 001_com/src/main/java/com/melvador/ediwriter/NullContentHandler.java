package com.melvador.ediwriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This SAX content handler ignores content found in a source message.
 */
final class NullContentHandler extends DefaultHandler {
    /**
     * DefaultHandler already ignores every other event; startElement is overridden with an empty
     * body as well.
     */
    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attribs) {
    }
}

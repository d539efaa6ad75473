package com.melvador.edireader.util.sax;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A SAX event held in a queue before it is passed on: the end of an element. The start of an
 * element is a QueuedStartItem.
 */
public class QueuedItem {
    private final String uri;
    private final String localName;
    private final String qName;

    public QueuedItem(String uri, String localName, String qName) {
        this.uri = uri;
        this.localName = localName;
        this.qName = qName;
    }

    public String getUri() {
        return uri;
    }

    public String getLocalName() {
        return localName;
    }

    public String getQName() {
        return qName;
    }

    /**
     * Passes the event on to the handler.
     */
    public void sendTo(ContentHandler handler) throws SAXException {
        handler.endElement(uri, localName, qName);
    }
}

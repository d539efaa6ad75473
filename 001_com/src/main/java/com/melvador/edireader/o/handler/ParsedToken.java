package com.melvador.edireader.o.handler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * One SAX event held back by a reader that looks ahead, to be passed on later.
 */
public abstract class ParsedToken {

    /**
     * Passes the event on to a handler.
     */
    public abstract void replay(ContentHandler handler) throws SAXException;
}

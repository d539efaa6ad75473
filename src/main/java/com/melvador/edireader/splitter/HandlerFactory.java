package com.melvador.edireader.splitter;

import java.io.IOException;

import org.xml.sax.ContentHandler;

/**
 * Supplies a SplittingHandler with a content handler for each output document it splits off,
 * and is told when each one is complete.
 */
public interface HandlerFactory {

    /**
     * A new handler that receives the complete SAX events of the next output document.
     */
    ContentHandler createDocument() throws Exception;

    /**
     * The document last created has received all its events.
     */
    void closeDocument(ClosingDetails closingDetails) throws IOException;

    /**
     * No more documents follow.
     */
    void markEndOfStream();
}

/*
 * Forwards every start event, with its text, and every end event to an XmlEventWriter, and in
 * between routes the same events to a handler chosen per transaction. When a transaction element
 * starts, its DocType, and for 837 its Version, selects the handler. That handler sees each start
 * event after it has been forwarded and each end event before it is forwarded. initialize must be
 * called before any event, because delegate starts out null.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.tokenizer.Tokenizer;
import com.melvador.edireader.util.sax.ContextAwareSaxAdapter;
import com.melvador.edireader.util.handler.XmlEventWriter;

import java.util.Objects;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public final class TransactionDispatcher extends ContextAwareSaxAdapter {

    private XmlEventWriter delegate;
    private AbstractSegmentHandler transactionHandler;

    public final void initialize(ContentHandler handler, Tokenizer tokenizer) {
        delegate = new XmlEventWriter(handler, 16, tokenizer);
    }

    @Override
    public final void startDocument() throws SAXException {
        delegate.startDocument();
    }

    @Override
    public final void endDocument() throws SAXException {
        delegate.endDocument();
    }

    @Override
    public final void start(String uri, String localName, String data, EDIAttributes attributes) throws SAXException {
        delegate.startElement(uri, localName, localName, attributes);
        delegate.writeText(data);

        if ("transaction".equals(localName)) {
            // A missing DocType becomes an empty string, so the switch never receives null. A type
            // with no case leaves the previous handler in place.
            final String docType = Objects.requireNonNullElse(attributes.getValue("DocType"), "");
            switch (docType) {
                case "837" -> {
                    String version = attributes.getValue("Version");
                    if (version == null) version = "unknown";
                    // Versions are matched by substring, so 005010X222A1 selects table C. A
                    // version without X222, X223 or X224, including the "unknown" default, falls
                    // back to table A.
                    if (version.contains("X222"))
                        transactionHandler = new Nm1EntityTableC(delegate);
                    else if (version.contains("X223"))
                        transactionHandler = new Nm1EntityTableB(delegate);
                    else if (version.contains("X224"))
                        transactionHandler = new Nm1EntityTableA(delegate);
                    else
                        transactionHandler = new Nm1EntityTableA(delegate);
                }
                case "270", "271", "276", "278", "856" -> transactionHandler = new HlLoopHandler(delegate);
                case "820" -> transactionHandler = new N1Handler(delegate);
                case "834" -> transactionHandler = new AnsiN1EntityTable(delegate);
                case "835" -> transactionHandler = new N1PayerTable(delegate);
                case "275" -> transactionHandler = new Nm1Handler(delegate);
                case "277" -> transactionHandler = new BhtHandler(delegate);
            }
        }

        // The handler created just above also receives the transaction element itself.
        if (transactionHandler != null)
            transactionHandler.handleElement(localName, data, attributes);
    }

    @Override
    public final void end(String uri, String localName) throws SAXException {
        if (transactionHandler != null)
            transactionHandler.endElement(localName);

        delegate.endElement(uri, localName, localName);
    }
}

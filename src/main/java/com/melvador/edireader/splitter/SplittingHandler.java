package com.melvador.edireader.splitter;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.XMLTags;
import com.melvador.edireader.filter.EdiReaderFilter;
import com.melvador.edireader.plugin.AbstractPluginControllerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Splits the SAX events of EDI input into output documents, each a complete interchange holding
 * one group with some of that group's transactions: one transaction each unless a transaction
 * count limit is set, and closed early when a segment count limit is reached. Each output
 * document goes to a content handler from the HandlerFactory.
 */
public class SplittingHandler extends DefaultHandler {

    /**
     * One SAX event, kept so it can be sent again to each output document.
     */
    private interface Event {
        void sendTo(ContentHandler handler) throws SAXException;
    }

    private final HandlerFactory handlerFactory;
    private final XMLTags xmlTags = DefaultXMLTags.getInstance();
    private EdiReaderFilter filter;
    private AbstractPluginControllerFactory pluginControllerFactory;
    private int transactionCountLimit;
    private int segmentCountLimit;

    /**
     * The events that open the current interchange, up to its first group, and the group start.
     */
    private final List<Event> interchangeEvents = new ArrayList<>();
    private Event groupStart;
    private String rootTag, interchangeTag, groupTag;
    private boolean inInterchange, inGroup, inTransaction;
    private String interchangeControl, groupControl, documentControl, documentType;

    private ContentHandler output;
    private int transactionCount, segmentCount;

    public SplittingHandler(HandlerFactory handlerFactory) {
        this.handlerFactory = handlerFactory;
    }

    /**
     * Reads every interchange of the source, each with its own reader, and splits them. The
     * factory is told once, at the end, that no more documents follow.
     */
    public void split(InputSource inputSource) throws IOException, SAXException {
        EDIReader reader;
        for (char[] leftOver = null; (reader = EDIReaderFactory.createEDIReader(inputSource, leftOver)) != null; leftOver = reader.getTokenizer().getBuffered()) {
            if (pluginControllerFactory != null)
                reader.setPluginControllerFactory(pluginControllerFactory);
            // The filter may route its output to the raw reader's handler, so that is set first.
            reader.setContentHandler(this);
            EDIReader parser = filter == null ? reader : filter.filter(reader);
            parser.parse(inputSource);
        }
        handlerFactory.markEndOfStream();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (inTransaction) {
            if (xmlTags.getSegTag().equals(localName))
                segmentCount++;
            output.startElement(uri, localName, qName, atts);
        } else if (xmlTags.getDocumentTag().equals(localName) && inGroup) {
            if (output == null)
                openOutput();
            inTransaction = true;
            documentControl = atts.getValue(xmlTags.getControl());
            documentType = atts.getValue(xmlTags.getDocumentType());
            output.startElement(uri, localName, qName, atts);
        } else if (xmlTags.getGroupTag().equals(localName) && inInterchange) {
            inGroup = true;
            groupTag = qName;
            groupStart = startEvent(uri, localName, qName, atts);
            groupControl = atts.getValue(xmlTags.getControl());
        } else if (xmlTags.getInterchangeTag().equals(localName)) {
            inInterchange = true;
            interchangeTag = qName;
            interchangeEvents.clear();
            interchangeEvents.add(startEvent(uri, localName, qName, atts));
            interchangeControl = atts.getValue(xmlTags.getControl());
        } else if (inInterchange && !inGroup) {
            interchangeEvents.add(startEvent(uri, localName, qName, atts));
        } else if (!inInterchange) {
            rootTag = qName;
        }
    }

    /**
     * A start-element event kept for sending again, with its own copy of the attributes; events
     * inside a transaction go straight to the output and are not copied.
     */
    private static Event startEvent(String uri, String localName, String qName, Attributes atts) {
        final Attributes copy = new AttributesImpl(atts);
        return handler -> handler.startElement(uri, localName, qName, copy);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (inTransaction) {
            output.endElement(uri, localName, qName);
            if (xmlTags.getDocumentTag().equals(localName)) {
                inTransaction = false;
                transactionCount++;
                if (transactionCount >= Math.max(1, transactionCountLimit) || (segmentCountLimit > 0 && segmentCount >= segmentCountLimit))
                    closeOutput();
            }
        } else if (inGroup && xmlTags.getGroupTag().equals(localName)) {
            if (output != null)
                closeOutput();
            inGroup = false;
        } else if (inInterchange && xmlTags.getInterchangeTag().equals(localName)) {
            inInterchange = false;
        } else if (inInterchange && !inGroup) {
            interchangeEvents.add(handler -> handler.endElement(uri, localName, qName));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inTransaction) {
            output.characters(ch, start, length);
        } else if (inInterchange && !inGroup) {
            final char[] copy = new char[length];
            System.arraycopy(ch, start, copy, 0, length);
            interchangeEvents.add(handler -> handler.characters(copy, 0, copy.length));
        }
    }

    private void openOutput() throws SAXException {
        try {
            output = handlerFactory.createDocument();
        } catch (Exception e) {
            throw new SAXException("Unable to create a document for split output", e);
        }
        transactionCount = 0;
        segmentCount = 0;
        output.startDocument();
        output.startElement("", rootTag, rootTag, new AttributesImpl());
        for (Event event : interchangeEvents)
            event.sendTo(output);
        groupStart.sendTo(output);
    }

    private void closeOutput() throws SAXException {
        output.endElement("", groupTag, groupTag);
        output.endElement("", interchangeTag, interchangeTag);
        output.endElement("", rootTag, rootTag);
        output.endDocument();
        output = null;
        try {
            handlerFactory.closeDocument(new ClosingDetails(interchangeControl, groupControl, documentControl, documentType));
        } catch (IOException e) {
            throw new SAXException("Unable to close split output", e);
        }
    }

    public void setFilter(EdiReaderFilter filter) {
        this.filter = filter;
    }

    public AbstractPluginControllerFactory getPluginControllerFactory() {
        return pluginControllerFactory;
    }

    public void setPluginControllerFactory(AbstractPluginControllerFactory pluginControllerFactory) {
        this.pluginControllerFactory = pluginControllerFactory;
    }

    public HandlerFactory getHandlerFactory() {
        return handlerFactory;
    }

    /**
     * Transactions per output document; 0 or less means one.
     */
    public void setTransactionCountLimit(int transactionCountLimit) {
        this.transactionCountLimit = transactionCountLimit;
    }

    /**
     * Segments after which an output document is closed at the end of its transaction; 0 or less
     * means no limit.
     */
    public void setSegmentCountLimit(int segmentCountLimit) {
        this.segmentCountLimit = segmentCountLimit;
    }
}

package com.melvador.edireader.util.sax;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A ContentHandler that passes SAX events on to an output handler, holding back the events of
 * each transaction until the transaction ends. While they are held, attributes can still be added
 * to the elements of the transaction that are open, such as a qualifier to its loops.
 */
public class QueuedContentHandler extends DefaultHandler {
    private final LinkedList<QueuedItem> queue = new LinkedList<>();
    private final Deque<QueuedStartItem> openElements = new ArrayDeque<>();
    private ContentHandler outputHandler;

    public void setOutputHandler(ContentHandler outputHandler) {
        this.outputHandler = outputHandler;
    }

    @Override
    public void startDocument() throws SAXException {
        outputHandler.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        release();
        outputHandler.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        QueuedStartItem item = new QueuedStartItem(uri, localName, qName, new AttributesImpl(atts), 0, 0);
        if (queue.isEmpty() && !"transaction".equals(localName)) {
            outputHandler.startElement(uri, localName, qName, item.getAttributes());
        } else {
            queue.add(item);
        }
        openElements.push(item);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (queue.isEmpty())
            outputHandler.characters(ch, start, length);
        else if (queue.getLast() instanceof QueuedStartItem)
            ((QueuedStartItem) queue.getLast()).addData(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        openElements.pop();
        if (queue.isEmpty()) {
            outputHandler.endElement(uri, localName, qName);
        } else {
            queue.add(new QueuedItem(uri, localName, qName));
            if ("transaction".equals(localName))
                release();
        }
    }

    /**
     * Sets an attribute of the innermost open element with the given name, when its start is
     * still held back.
     *
     * @return false when no such element is open and held back
     */
    public boolean addAttribute(String elementName, String attributeName, String value) {
        for (QueuedStartItem item : openElements) {
            if (elementName.equals(item.getLocalName())) {
                if (!queue.contains(item))
                    return false;
                AttributesImpl attributes = (AttributesImpl) item.getAttributes();
                int index = attributes.getIndex(attributeName);
                if (index >= 0)
                    attributes.setValue(index, value);
                else
                    attributes.addAttribute("", attributeName, attributeName, "CDATA", value);
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the held events on, oldest first.
     */
    private void release() throws SAXException {
        while (!queue.isEmpty())
            queue.removeFirst().sendTo(outputHandler);
    }
}

package com.melvador.edireader.util.sax;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XMLFilter that holds back the events of each segment until the next segment starts, so that
 * while a segment's start is handled downstream, its elements and their data can be seen through
 * lookAhead(). Events still held at the end of the document are passed on then.
 */
public class LookAheadXMLFilter extends XMLFilterImpl implements LookAhead {
    private final LinkedList<QueuedItem> queue = new LinkedList<>();

    public LookAheadXMLFilter(XMLReader parent) {
        super(parent);
    }

    @Override
    public List<QueuedItem> lookAhead() {
        return new ArrayList<>(queue);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if ("segment".equals(localName))
            release();
        queue.add(new QueuedStartItem(uri, localName, qName, new AttributesImpl(atts), 0, 0));
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text belongs to the element started last; text after an element's end is not kept.
        if (!queue.isEmpty() && queue.getLast() instanceof QueuedStartItem)
            ((QueuedStartItem) queue.getLast()).addData(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        queue.add(new QueuedItem(uri, localName, qName));
    }

    @Override
    public void endDocument() throws SAXException {
        release();
        super.endDocument();
    }

    /**
     * Passes every queued event on, oldest first. Each is taken off the queue before it is passed
     * on, so lookAhead() shows only the events after it.
     */
    private void release() throws SAXException {
        ContentHandler handler = getContentHandler();
        while (!queue.isEmpty()) {
            QueuedItem item = queue.removeFirst();
            if (handler == null)
                continue;
            if (item instanceof QueuedStartItem) {
                QueuedStartItem startItem = (QueuedStartItem) item;
                handler.startElement(item.getUri(), item.getLocalName(), item.getQName(), startItem.getAttributes());
                String data = startItem.getData();
                if (data != null)
                    handler.characters(data.toCharArray(), 0, data.length());
            } else {
                handler.endElement(item.getUri(), item.getLocalName(), item.getQName());
            }
        }
    }
}

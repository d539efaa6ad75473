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
 * while a segment's start is handled downstream, its elements and their data, and the start of the
 * segment after it, can be seen through lookAhead(). The end of an element above the segments
 * (a loop, a transaction) passes every held event on; so does the end of the document.
 */
public class LookAheadXMLFilter extends XMLFilterImpl implements LookAhead {
    private final LinkedList<QueuedItem> queue = new LinkedList<>();
    /**
     * The start being passed on right now: it is still looked at while its handler runs.
     */
    private QueuedStartItem passing;

    public LookAheadXMLFilter(XMLReader parent) {
        super(parent);
    }

    @Override
    public List<QueuedItem> lookAhead() {
        List<QueuedItem> items = new ArrayList<>();
        if (passing != null)
            items.add(passing);
        items.addAll(queue);
        return items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        queue.add(new QueuedStartItem(uri, localName, qName, new AttributesImpl(atts), 0, 0));
        // The start of a segment stays behind while the events before it are passed on.
        if ("segment".equals(localName))
            release(1);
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
        if (!"segment".equals(localName) && !"element".equals(localName) && !"subelement".equals(localName))
            release(0);
    }

    @Override
    public void endDocument() throws SAXException {
        release(0);
        super.endDocument();
    }

    /**
     * Passes the queued events on, oldest first, all but the given number of the last ones. Each
     * is taken off the queue before it is passed on, so lookAhead() shows the start being passed
     * on and the events after it.
     */
    private void release(int keep) throws SAXException {
        ContentHandler handler = getContentHandler();
        while (queue.size() > keep) {
            QueuedItem item = queue.removeFirst();
            if (handler == null)
                continue;
            passing = item instanceof QueuedStartItem ? (QueuedStartItem) item : null;
            item.sendTo(handler);
            passing = null;
        }
    }
}

package com.melvador.edireader.elaborator.sax.model;

import com.melvador.edireader.EDIAttributes;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XMLFilter that hands each element to start() together with its character data, and its end
 * to end(). A start is held back until the element that follows it has its data as well; while
 * start() runs, that next element is the pending one (isPending() and the getPending methods).
 * <p>
 * Subclasses send their output with startElementOnParent, charactersOnParent and
 * endElementOnParent. An end sent that way closes the element last started, whatever name it is
 * given.
 */
public abstract class ContextAwareSAXFilter extends XMLFilterImpl {
    private final Deque<String> openElements = new ArrayDeque<>();
    private StartEvent held;
    private StartEvent pending;

    public abstract void start(String uri, String localName, String data, EDIAttributes attributes) throws SAXException;

    public abstract void end(String uri, String localName) throws SAXException;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (pending != null) {
            // the pending element's data is complete: the one held before it goes on now
            if (held != null)
                deliver(held);
            held = pending;
        }
        pending = new StartEvent(uri, localName == null || localName.isEmpty() ? qName : localName, atts);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (pending != null)
            pending.data = pending.data == null ? new String(ch, start, length) : pending.data + new String(ch, start, length);
        else
            charactersOnParent(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (held != null) {
            StartEvent event = held;
            held = null;
            deliver(event);
        }
        if (pending != null) {
            StartEvent event = pending;
            pending = null;
            deliver(event);
        }
        end(uri, localName == null || localName.isEmpty() ? qName : localName);
    }

    private void deliver(StartEvent event) throws SAXException {
        start(event.uri, event.name, event.data, event.attributes);
    }

    public boolean isPending() {
        return pending != null;
    }

    public EDIAttributes getPendingAttributes() {
        return pending == null ? null : pending.attributes;
    }

    public String getPendingData() {
        return pending == null ? null : pending.data;
    }

    public String getPendingUri() {
        return pending == null ? null : pending.uri;
    }

    public String getPendingName() {
        return pending == null ? null : pending.name;
    }

    protected void startElementOnParent(String uri, String name, EDIAttributes attributes) throws SAXException {
        openElements.push(name);
        if (getContentHandler() != null)
            getContentHandler().startElement(uri, name, name, attributes);
    }

    protected void charactersOnParent(String data) throws SAXException {
        if (data != null && getContentHandler() != null)
            getContentHandler().characters(data.toCharArray(), 0, data.length());
    }

    protected void endElementOnParent(String uri, String name) throws SAXException {
        String openName = openElements.isEmpty() ? name : openElements.pop();
        if (getContentHandler() != null)
            getContentHandler().endElement(uri, openName, openName);
    }

    /**
     * A start event with a copy of its attributes and the data received after it.
     */
    private static class StartEvent {
        final String uri;
        final String name;
        final EDIAttributes attributes = new EDIAttributes();
        String data;

        StartEvent(String uri, String name, Attributes atts) {
            this.uri = uri;
            this.name = name;
            attributes.setAttributes(atts);
        }
    }
}

package com.melvador.edireader.sax.loop.filter;

import com.melvador.edireader.EDIAttributes;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XML filter that presents each element to its subclass once the element's text is known, as
 * startElement(uri, name, text, attributes) and endElement(uri, name). The start of an element is
 * held back until the next start or end arrives; while the subclass handles one element, the start
 * that follows it can be looked at as the header. The subclass passes elements on with
 * openElement, addValue and closeElement.
 */
public abstract class FilterBase extends XMLFilterImpl {
    private boolean pending;
    private String pendingUri;
    private String pendingName;
    private EDIAttributes pendingAttributes;
    private StringBuilder pendingText;
    private final Deque<String> openElements = new ArrayDeque<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        final boolean held = pending;
        final String heldUri = pendingUri;
        final String heldName = pendingName;
        final EDIAttributes heldAttributes = pendingAttributes;
        final StringBuilder heldText = pendingText;

        pending = true;
        pendingUri = uri;
        pendingName = localName;
        pendingAttributes = new EDIAttributes();
        pendingAttributes.setAttributes(atts);
        pendingText = new StringBuilder();

        if (held) startElement(heldUri, heldName, heldText.toString(), heldAttributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (pending) pendingText.append(ch, start, length);
        else super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        flush();
        endElement(uri, localName);
    }

    @Override
    public void endDocument() throws SAXException {
        flush();
        super.endDocument();
    }

    private void flush() throws SAXException {
        if (pending) {
            pending = false;
            startElement(pendingUri, pendingName, pendingText.toString(), pendingAttributes);
        }
    }

    /**
     * Called for each element with its text. By default the element and its text are passed on.
     */
    public void startElement(String uri, String name, String data, EDIAttributes atts) throws SAXException {
        openElement(uri, name, atts);
        addValue(data);
    }

    /**
     * Called at the end of each element. By default the end is passed on.
     */
    public void endElement(String uri, String name) throws SAXException {
        closeElement(uri, name);
    }

    protected void openElement(String uri, String name, EDIAttributes atts) throws SAXException {
        openElements.push(name);
        super.startElement(uri, name, name, atts);
    }

    protected void addValue(String value) throws SAXException {
        if (value != null && !value.isEmpty()) super.characters(value.toCharArray(), 0, value.length());
    }

    /**
     * Closes the innermost element that openElement opened.
     */
    protected void closeElement(String uri, String name) throws SAXException {
        if (!openElements.isEmpty()) name = openElements.pop();
        super.endElement(uri, name, name);
    }

    /**
     * @return whether a start is held back, waiting for its text
     */
    protected boolean hasHeader() {
        return pending;
    }

    protected EDIAttributes headerAttributes() {
        return pendingAttributes;
    }

    /**
     * @return the text of the held start received so far
     */
    protected String headerDescription() {
        return pendingText.toString();
    }

    protected String headerCategory() {
        return pendingUri;
    }

    protected String headerName() {
        return pendingName;
    }
}

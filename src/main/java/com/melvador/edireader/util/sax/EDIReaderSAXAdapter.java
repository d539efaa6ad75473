/*
 * Turns the SAX events of an EDIReader into calls of the structure hooks below by comparing each
 * element name with the names from XMLTags, so a reader configured with other tag names still maps
 * correctly. The hooks are chosen by the element name alone, and five flags carry context between
 * events: whether an address lies in the sender or the receiver, whether the next segment opens a
 * transaction or loop, whether the current element is a composite, and whether the current group
 * has attributes. Elements whose names match no tag are ignored.
 */
package com.melvador.edireader.util.sax;

import com.melvador.edireader.XMLTags;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A ContentHandler for the output of an EDIReader that turns its SAX events into calls of one
 * hook per EDI structure (interchange, sender and receiver address, group, transaction, loop,
 * segment, element, sub-element, binary package). Subclasses override the hooks they need; the
 * hooks do nothing, except beginFirstSegment, which calls beginAnotherSegment.
 * <p>
 * The character counts passed to the hooks are not tracked and are always 0.
 */
public abstract class EDIReaderSAXAdapter extends DefaultHandler {
    protected XMLTags xmlTags;

    /**
     * Text of the element, sub-element or package most recently read.
     */
    protected String elementString;

    /**
     * An address element goes to senderAddress or receiverAddress only while one of these flags is
     * set; outside both, it gives no hook.
     */
    private boolean inSender;
    private boolean inReceiver;
    /**
     * Set when a transaction or loop starts and cleared by the next segment, so only that segment
     * reaches beginFirstSegment.
     */
    private boolean firstSegmentPending;
    /**
     * Set by a sub-element and cleared at each element start and end, so the end of a composite
     * element does not report the text of its last sub-element.
     */
    private boolean compositePending;
    /**
     * A group element with no attributes gets neither beginExplicitGroup nor endExplicitGroup; its
     * end is matched through this flag.
     */
    private boolean explicitGroup;

    public EDIReaderSAXAdapter(XMLTags xmlTags) {
        this.xmlTags = xmlTags;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Unlike DomBuildingSaxHandler, the local name is preferred and the qualified name is the
        // fallback.
        String name = localName == null || localName.isEmpty() ? qName : localName;
        // Reset at every start, so an element without character data ends with "" rather than the
        // text of the one before it.
        elementString = "";
        if (name.equals(xmlTags.getInterchangeTag())) {
            beginInterchange(0, 0, attributes);
        } else if (name.equals(xmlTags.getSenderTag())) {
            inSender = true;
        } else if (name.equals(xmlTags.getReceiverTag())) {
            inReceiver = true;
        } else if (name.equals(xmlTags.getAddressTag())) {
            // Attribute names also come from XMLTags; an attribute the address lacks is passed as
            // null.
            String qual = attributes.getValue(xmlTags.getQualifierAttribute());
            String id = attributes.getValue(xmlTags.getIdAttribute());
            String extra = attributes.getValue(xmlTags.getAddressExtraAttribute());
            if (inSender) senderAddress(qual, id, extra);
            else if (inReceiver) receiverAddress(qual, id, extra);
        } else if (name.equals(xmlTags.getGroupTag())) {
            explicitGroup = attributes.getLength() > 0;
            if (explicitGroup) beginExplicitGroup(0, 0, attributes);
        } else if (name.equals(xmlTags.getDocumentTag())) {
            firstSegmentPending = true;
            beginDocument(0, 0, attributes);
        } else if (name.equals(xmlTags.getLoopTag())) {
            firstSegmentPending = true;
            // The loop name is the Id attribute, or null when the loop has none.
            beginSegmentGroup(attributes.getValue(xmlTags.getIdAttribute()), attributes);
        } else if (name.equals(xmlTags.getSegTag())) {
            if (firstSegmentPending) {
                firstSegmentPending = false;
                beginFirstSegment(attributes);
            } else {
                beginAnotherSegment(attributes);
            }
        } else if (name.equals(xmlTags.getElementTag())) {
            compositePending = false;
            beginSegmentElement(attributes);
        } else if (name.equals(xmlTags.getSubElementTag())) {
            compositePending = true;
            beginSegmentSubElement(attributes);
        } else if (name.equals(xmlTags.getPackageTag())) {
            beginBinaryPackage(attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if (name.equals(xmlTags.getInterchangeTag())) {
            endInterchange(0, 0);
        } else if (name.equals(xmlTags.getSenderTag())) {
            inSender = false;
        } else if (name.equals(xmlTags.getReceiverTag())) {
            inReceiver = false;
        } else if (name.equals(xmlTags.getGroupTag())) {
            if (explicitGroup) endExplicitGroup(0, 0);
        } else if (name.equals(xmlTags.getDocumentTag())) {
            endDocument(0, 0);
        } else if (name.equals(xmlTags.getLoopTag())) {
            endSegmentGroup();
        } else if (name.equals(xmlTags.getSegTag())) {
            endSegment(0, 0);
        } else if (name.equals(xmlTags.getElementTag())) {
            // For a composite with sub-elements "A" and "B", elementString still holds "B" here,
            // so "" is passed instead.
            endSegmentElement(compositePending ? "" : elementString);
            compositePending = false;
        } else if (name.equals(xmlTags.getSubElementTag())) {
            endSegmentSubElement(elementString);
        } else if (name.equals(xmlTags.getPackageTag())) {
            endBinaryPackage(0, 0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Each call replaces elementString rather than appending to it.
        elementString = new String(ch, start, length);
    }

    protected void beginInterchange(int charCount, int segmentCharCount, Attributes attributes) {
    }

    protected void endInterchange(int charCount, int segmentCharCount) {
    }

    /**
     * @param qualifier qualifier of the address (ISA05, UNB02.2)
     * @param address   identification (ISA06, UNB02.1)
     * @param extra     further routing part (UNB02.3), or null
     */
    protected void senderAddress(String qualifier, String address, String extra) {
    }

    protected void receiverAddress(String qualifier, String address, String extra) {
    }

    protected void beginExplicitGroup(int charCount, int segmentCharCount, Attributes attributes) {
    }

    protected void endExplicitGroup(int charCount, int segmentCharCount) {
    }

    protected void beginDocument(int charCount, int segmentCharCount, Attributes attributes) {
    }

    protected void endDocument(int charCount, int segmentCharCount) {
    }

    protected void beginSegmentGroup(String loopName, Attributes attributes) {
    }

    protected void endSegmentGroup() {
    }

    /**
     * The first segment of a transaction or loop.
     */
    protected void beginFirstSegment(Attributes attributes) {
        // Forwarding here means a subclass that does not care which segment comes first sees every
        // segment in beginAnotherSegment alone.
        beginAnotherSegment(attributes);
    }

    protected void beginAnotherSegment(Attributes attributes) {
    }

    protected void endSegment(int charCount, int segmentCharCount) {
    }

    protected void beginSegmentElement(Attributes attributes) {
    }

    protected void endSegmentElement(String elementString) {
    }

    protected void beginSegmentSubElement(Attributes attributes) {
    }

    protected void endSegmentSubElement(String elementString) {
    }

    protected void beginBinaryPackage(Attributes attributes) {
    }

    /**
     * The package text is not passed here; a subclass can read it from elementString, which still
     * holds it at this point.
     */
    protected void endBinaryPackage(int charCount, int segmentCharCount) {
    }
}

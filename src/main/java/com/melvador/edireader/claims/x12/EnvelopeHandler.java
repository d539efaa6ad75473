/*
 * Collects envelope and segment state from EDIReader SAX callbacks into protected fields for
 * subclasses. beginInterchange and senderAddress record the interchange version, acknowledgment,
 * test and sender values that a subclass reads later when it writes its response header.
 * beginAnotherSegment and beginSegmentElement open the current segment and element id, and the
 * subclass's end callbacks fill and consume them.
 */
package com.melvador.edireader.claims.x12;

import com.melvador.ediwriter.segment.Segment;
import com.melvador.edireader.util.sax.EDIReaderSAXAdapter;

import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Handler base class for X12 handlers that process healthcare claims data.
 */
public class EnvelopeHandler extends EDIReaderSAXAdapter {

    protected String senderQualifier;
    protected String senderId;
    protected String version;
    protected String ackRequest;
    protected String testIndicator;
    protected Segment segment;
    protected String elementId;
    protected String senderCode;
    protected String groupControl;
    protected String transactionControl;
    protected int groupCount;
    protected int transactionCount;
    protected int segmentCount;
    protected Set allowedIds;
    private Level level;

    public EnvelopeHandler() {
        super(new com.melvador.edireader.DefaultXMLTags());
    }

    public final Level getLevel() {
        return level;
    }

    public final void setLevel(Level level) {
        this.level = level;
    }

    /* SAX element callbacks */
    @Override
    protected final void beginAnotherSegment(Attributes attributes) {
        // Every segment is counted here, including those the filter below rejects.
        segmentCount++;
        String tag = attributes.getValue("Id");
        // A null or empty allowedIds accepts every tag. A rejected tag leaves segment unchanged,
        // so a subclass must clear segment after each segment ends, or elements of rejected
        // segments land in the previous one.
        if (allowedIds == null || allowedIds.isEmpty() || allowedIds.contains(tag))
            segment = new Segment(tag);
    }

    @Override
    protected final void beginSegmentElement(Attributes attributes) {
        // The id stays set until the next element begins, and the subclass's endSegmentElement
        // reads it.
        elementId = attributes.getValue("Id");
    }

    @Override
    protected final void beginInterchange(int charCount, int segmentCharCount, Attributes attributes) {
        version = attributes.getValue("Version");
        ackRequest = attributes.getValue("AckRequest");
        testIndicator = attributes.getValue("TestIndicator");
    }

    @Override
    protected final void senderAddress(String qualifier, String address, String extra) {
        senderQualifier = qualifier;
        senderId = address;
    }
}

package com.melvador.edireader.claims.x12;

import com.melvador.ediwriter.segment.c;
import com.melvador.edireader.o.handler.b;

import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Handler base class for X12 handlers that process healthcare claims data.
 */
public class EnvelopeHandler extends b {

    protected String senderId;
    protected String receiverId;
    protected String version;
    protected String ackRequest;
    protected String testIndicator;
    protected c segment;
    protected String elementId;
    protected String senderCode;
    protected String groupControl;
    protected String transactionControl;
    protected int groupCount;
    protected int transactionCount;
    protected int segmentCount;
    /**
     * Segment tags to collect; a null or empty set means every tag is collected.
     */
    protected Set allowedIds;
    private Level level;

    public final Level getLevel() {
        return level;
    }

    public final void setLevel(Level level) {
        this.level = level;
    }

    /* SAX element callbacks */
    @Override
    protected final void d(Attributes attributes) {
        // Every segment start is counted, including segments whose tag is not collected.
        segmentCount++;
        String tag = attributes.getValue("Id");
        // A tag outside a non-empty allowed set gets no new segment, so its elements are not
        // assembled.
        if (allowedIds == null || allowedIds.isEmpty() || allowedIds.contains(tag))
            segment = new c(tag);
    }

    @Override
    protected final void e(Attributes attributes) {
        elementId = attributes.getValue("Id");
    }

    @Override
    protected final void a(Attributes attributes) {
        version = attributes.getValue("Version");
        ackRequest = attributes.getValue("AckRequest");
        testIndicator = attributes.getValue("TestIndicator");
    }

    @Override
    protected final void a(String s, String s1, String s2) {
        senderId = s;
        receiverId = s1;
    }
}

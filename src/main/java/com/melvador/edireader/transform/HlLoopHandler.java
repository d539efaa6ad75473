package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.util.handler.ValueSink;

import org.xml.sax.Attributes;

/**
 * Because of the way these transformers are structured,
 * this hl handler depends on Loop elements to be
 * read before the subtree that they enclose.
 */
public class HlLoopHandler extends AbstractSegmentHandler {

    /**
     * Id of the most recent segment. It is not cleared at segment end, so it stays set until the
     * next segment starts.
     */
    private String segmentId;

    public HlLoopHandler(ValueSink delegate) {
        super(delegate);
        // Each handler instance gets its own SequenceCounter.
        sequences = new SequenceCounter();
    }

    protected void onBhtElement(String text, Attributes atts) {
        // Do nothing by default
    }

    @Override
    public final void handleElement(String localName, String text, EDIAttributes atts) {

        // At a loop start, the qualifier computed at the most recent HL segment end is written
        // again. Nothing is written while it is null.
        if ("loop".equals(localName) && qualifier != null) {
            writeQualifier(qualifier);
        } else if ("segment".equals(localName)) {
            segmentId = atts.getValue("Id");
            if ("HL".equals(segmentId)) {
                // Cleared so that an HL segment missing an element does not carry over the
                // previous segment's value.
                lastCode = lastValue = lastName = null;
            }
        } else if ("element".equals(localName)) {
            if ("HL".equals(segmentId)) {
                final String elementId = atts.getValue("Id");
                switch (elementId) {
                    case "HL01" -> lastCode = text;   // Hierarchical ID Number
                    case "HL02" -> lastValue = text; // Hierarchical Parent ID Number
                    case "HL03" -> lastName = text;    // Hierarchical Level Code
                }
            } else if ("BHT".equals(segmentId)) {
                onBhtElement(text, atts);
            }
        }
    }

    @Override
    public final void endElement(String localName) {
        // This fires only after every element of an HL segment has been collected, with HL01 as
        // the id and HL02 as the parent.
        if ("segment".equals(localName) && "HL".equals(segmentId)) {
            qualifier = sequences.nextSequence(lastCode, lastValue);
            writeQualifier(qualifier);
            writeHierarchicalLevel(lastName);
        }
    }
}

/*
 * Turns element events into qualifiers and hierarchical levels for X12 HL structures. A loop event
 * records its Id and resets the segment count, and each segment event increments it, so only
 * elements of a loop's first segment are examined. An element id ending in 01 may write a
 * qualifier looked up by its text and the loop id. HL01 and HL02 set the current and parent ids,
 * and HL03 writes the next sequence for that pair followed by the level code.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.handler.ValueSink;

public abstract class HierarchicalLevelHandler extends AbstractSegmentHandler {

    final TwoKeyTable qualifiers = new TwoKeyTable();

    private String currentLevelId;
    private String parentLevelId;
    private int segmentCount;
    private String loopId;

    HierarchicalLevelHandler(ValueSink delegate) {
        super(delegate);
    }

    @Override
    public final void handleElement(String localName, String text, EDIAttributes attributes) {
        if ("loop".equals(localName)) {
            loopId = attributes.getValue("Id");
            segmentCount = 0;
            return;
        }
        if ("segment".equals(localName)) {
            segmentCount++;
            return;
        }
        if (segmentCount == 1 && "element".equals(localName)) {
            final String elementId = attributes.getValue("Id");
            // HL01 also passes this check, so it can write a looked-up qualifier as well as set
            // the current id.
            if (elementId.endsWith("01")) {
                String loopQualifier = qualifiers.get(text, loopId);
                if (Strings.isPresent(loopQualifier)) writeQualifier(loopQualifier);
            }
            if (elementId.startsWith("HL0")) {
                switch (elementId) {
                    case "HL01" -> {     // Hierarchical ID Number
                        currentLevelId = text;
                        // Clearing the parent id means an HL segment without HL02 does not reuse
                        // the previous segment's parent.
                        parentLevelId = null;
                    }
                    case "HL02" -> parentLevelId = text; // Hierarchical Parent ID Number
                    case "HL03" -> {     // Hierarchical Level Code
                        writeQualifier(sequences.nextSequence(currentLevelId, parentLevelId));
                        writeHierarchicalLevel(text);
                    }
                }
            }
        }
    }

    @Override
    public final void endElement(String localName) {
    }
}

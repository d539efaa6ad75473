/*
 * Adds loop qualifiers from SAX-style start events, using the position of each segment within its
 * loop. An element whose Id ends in "01" in the loop's first segment is looked up in the shared
 * table by its data and the current loop Id, and a present result becomes a qualifier. HL01 and
 * HL02 values are remembered so that HL03 can add the next sequence that hlLoopNamer gives for
 * that id and parent. End events are ignored.
 */
package com.melvador.edireader.adapter;

import com.melvador.edireader.transform.TwoKeyTable;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.sax.QueuedContentHandler;

import org.xml.sax.Attributes;

/**
 * Abstract adapter for a Hipaa subloop.
 */
public abstract class HipaaCodeMapAdapter extends AbstractHipaaAdapterDelegate {

    /**
     * Static, so every instance and subclass reads and fills the same table.
     */
    static final TwoKeyTable codeMap = new TwoKeyTable();

    private int segmentInLoopCount;  // position of this segment within this loop
    private String loopId;
    private String hlId;
    private String hlParent;

    HipaaCodeMapAdapter(QueuedContentHandler parent) {
        super(parent);
    }

    @Override
    public void start(String uri, String localName, String data, Attributes attributes) {
        if ("loop".equals(localName)) {
            loopId = attributes.getValue("Id");
            // Reset so the first segment after a loop start counts as 1.
            segmentInLoopCount = 0;

        } else if ("segment".equals(localName)) {
            ++segmentInLoopCount;

        } else if ("element".equals(localName) && segmentInLoopCount == 1) {
            // Only elements of the loop's first segment reach here, since segmentInLoopCount is 1
            // only until the next segment starts.
            final String id = attributes.getValue("Id");
            if (id.endsWith("01")) {
                // Keyed first by the element's data and then by the current loop Id, which stays
                // null until the first loop start.
                final String qualifier = codeMap.get(data, loopId);
                if (FixedLength.isPresent(qualifier))
                    addLoopQualifier(qualifier);
            }
            if (id.startsWith("HL0")) {
                // This segment is expected to be HL.
                switch (id) {
                    case "HL01":
                        hlId = data;
                        break;
                    case "HL02":
                        hlParent = data;
                        break;
                    case "HL03":
                        // Uses whatever HL01 and HL02 last stored, so it relies on those elements
                        // arriving before HL03 in the same segment.
                        addLoopQualifier(hlLoopNamer.nextSequence(hlId, hlParent));
                        break;
                }
            }
        }
    }

    @Override
    public void end(String uri, String localName) {
    }

    int getSegmentInLoopCount() {
        return segmentInLoopCount;
    }

    String getLoopId() {
        return loopId;
    }

    static TwoKeyTable getCodeMap() {
        return codeMap;
    }
}

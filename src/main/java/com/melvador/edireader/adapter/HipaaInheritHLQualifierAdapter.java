/*
 * Gives each HL segment a loop qualifier and repeats the latest one on every loop that follows. At
 * the start of an HL segment hl01 and hl02 are cleared, and HL01 and HL02 are then collected from
 * its elements. At the segment's end the instance's own SequenceCounter turns those two values
 * into a qualifier, which is added and also kept. Each later loop start adds the kept qualifier
 * again until another HL replaces it. BHT elements go to a hook that does nothing here.
 */
package com.melvador.edireader.adapter;

import com.melvador.edireader.transform.SequenceCounter;
import com.melvador.edireader.util.sax.QueuedContentHandler;

import org.xml.sax.Attributes;

public class HipaaInheritHLQualifierAdapter extends AbstractHipaaAdapterDelegate {
    /**
     * Id of the latest segment start; it is not cleared at segment end, so element events are
     * routed by it until the next segment begins.
     */
    protected String currentSegment;

    public HipaaInheritHLQualifierAdapter(QueuedContentHandler parent) {
        super(parent);
        // Each adapter gets its own counter, so sequences are not shared between instances.
        hlLoopNamer = new SequenceCounter();
    }

    @Override
    public void start(String uri, String localName, String data, Attributes attributes) {
        if ("loop".equals(localName)) {
            // Before any HL segment has ended there is no qualifier, and nothing is added.
            if (hlLoopQualifier != null)
                addLoopQualifier(hlLoopQualifier);
        } else if ("segment".equals(localName)) {
            currentSegment = attributes.getValue("Id");

            if ("HL".equals(currentSegment))
                startHL();

        } else if ("element".equals(localName)) {
            if ("HL".equals(currentSegment)) {
                startHLnn(data, attributes);

            } else if ("BHT".equals(currentSegment)) {
                startBHTnn(data, attributes);
            }
        }
    }

    @Override
    public void end(String uri, String localName) {
        if ("segment".equals(localName)) {
            if ("HL".equals(currentSegment))
                endHL();
        }
    }

    protected void startHL() {
        // Cleared so that an HL without HL01 or HL02 passes null rather than the previous HL's
        // value.
        hl02 = null;
        hl01 = null;
    }

    protected void startHLnn(String data, Attributes attributes) {
        final String hlElementId = attributes.getValue("Id");
        if ("HL01".equals(hlElementId)) {
            hl01 = data;
        } else if ("HL02".equals(hlElementId)) {
            hl02 = data;
        }
    }


    protected void startBHTnn(String data, Attributes attributes) {
    }

    protected void endHL() {
        // Runs at the HL segment's end, after all of its elements have been collected.
        hlLoopQualifier = hlLoopNamer.nextSequence(hl01, hl02);
        addLoopQualifier(hlLoopQualifier);
    }

}

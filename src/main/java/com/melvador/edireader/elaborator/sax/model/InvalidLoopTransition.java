package com.melvador.edireader.elaborator.sax.model;

/**
 * A segment that fits nowhere from the current loop: it closes and enters no loop.
 */
public class InvalidLoopTransition extends LoopTransition {
    private final String segmentName;
    private final String groupName;

    public InvalidLoopTransition(String segmentName, String groupName) {
        super(0, null, false);
        this.segmentName = segmentName;
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "Segment " + segmentName + " does not fit in group " + groupName;
    }
}

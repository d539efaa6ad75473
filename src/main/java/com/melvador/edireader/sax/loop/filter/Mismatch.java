package com.melvador.edireader.sax.loop.filter;

/**
 * A segment that fits nowhere in the loops of the model: no loop is closed or opened for it.
 */
public class Mismatch extends MatchResult {
    private final String segmentName;
    private final String groupName;

    public Mismatch(String segmentName, String groupName) {
        super(0, null, false);
        this.segmentName = segmentName;
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "Segment " + segmentName + " does not fit in loop " + groupName;
    }
}

/*
 * Records one placement of a segment definition within a group: the shared SegmentNode plus the
 * placement's own required flag, not-used flag and maximum occurrences. Required is derived from
 * minimumUse at construction, and the static helpers combine two placements' limits when groups
 * are merged.
 */
package com.melvador.edireader.model;

/**
 * A segment as it appears in a group.
 */
public class SegmentInGroup extends AbstractNode implements Sequenceable {
    private final SegmentNode segment;
    private final String minimumUse;
    /**
     * Stays 0, which is UNBOUNDED, until set, so an unconfigured placement is repeatable.
     */
    private int maxOccurrences;
    private boolean required;
    private boolean notUsed;

    public SegmentInGroup(SegmentNode segment, String minimumUse) {
        super(segment.getName(), true, segment.getDescription());
        this.segment = segment;
        this.minimumUse = minimumUse;
        establishRequired(minimumUse);
    }

    /**
     * Shares the same SegmentNode and copies minimumUse and the maximum. Required is derived again
     * from minimumUse and notUsed starts false, so merge sets required after copying.
     */
    public SegmentInGroup(SegmentInGroup copyFrom) {
        super(copyFrom.getName(), true, copyFrom.getDescription());
        this.segment = copyFrom.segment;
        this.minimumUse = copyFrom.getMinimumUse();
        this.maxOccurrences = copyFrom.getMaxOccurrences();
        establishRequired(minimumUse);
    }

    private void establishRequired(String minimumUse) {
        // Null or "1" means required; any other value, such as "0", means optional.
        this.setRequired(minimumUse == null || "1".equals(minimumUse));
    }

    public SegmentNode getSegment() {
        return segment;
    }

    public String getMinimumUse() {
        return minimumUse;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean mandatory) {
        this.required = mandatory;
    }

    public boolean isNotUsed() {
        return notUsed;
    }

    public void setNotUsed(boolean notUsed) {
        this.notUsed = notUsed;
    }

    public int getMaxOccurrences() {
        return maxOccurrences;
    }

    public void setMaxOccurrences(int maxOccurrences) {
        this.maxOccurrences = maxOccurrences;
    }

    public boolean isRepeatable() {
        return maxOccurrences != 1;
    }

    public static boolean mergeRequired(boolean requiredA, boolean requiredB) {
        return requiredA && requiredB;
    }

    public static int mergeMaxOccurrences(int maxA, int maxB) {
        return (maxA == UNBOUNDED || maxB == UNBOUNDED) ? UNBOUNDED : Math.max(maxA, maxB);
    }

}

package com.melvador.edireader.model;

/**
 * Represents one reference to a SegmentDefinition from within a segment schema,
 * together with the occurrence/repeat/required states of that reference.
 */
public final class SegmentReference extends AbstractNode {

    /**
     * Occurrence specification; null or "1" makes the reference required.
     */
    private final String occurrence;

    private final SegmentDefinition segment;

    private int repeatCount;

    private boolean required;

    private boolean active;

    private boolean omitted;

    /**
     * Name and description come from the segment, so the segment must be non-null.
     */
    public SegmentReference(SegmentDefinition segment, String occurrence) {
        super(segment.getName(), true, segment.getDescription());
        this.segment = segment;
        this.occurrence = occurrence;
        // Required only for a null occurrence or exactly "1"; any other value, such as "0", leaves
        // it optional until setRequired is called.
        required = occurrence == null || "1".equals(occurrence);
    }

    public final SegmentDefinition getSegment() {
        return segment;
    }

    public final String getOccurrence() {
        return occurrence;
    }

    @Override
    public final boolean isRequired() {
        return required;
    }

    @Override
    public final void setRequired(boolean required) {
        this.required = required;
    }

    public final boolean isActive() {
        return active;
    }

    @Override
    public final int getRepeatCount() {
        return repeatCount;
    }

    @Override
    public final void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public final boolean isRepeating() {
        // repeatCount starts at 0, so a reference whose count was never set reports repeating;
        // only exactly 1 is non-repeating.
        return repeatCount != 1;
    }

    @Override
    public final boolean isOmitted() {
        return omitted;
    }

    public final void markOmitted(boolean omitted) {
        this.omitted = true; // currently one way only
    }

    /**
     * A constant segment would hold fixed values; the model defines none, so every reference is
     * variable.
     */
    public final boolean isConstant() {
        return false;
    }
}

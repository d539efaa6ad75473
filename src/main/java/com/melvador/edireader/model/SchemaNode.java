package com.melvador.edireader.model;

/**
 * A node within a segment schema, such as a segment or a group of segments.
 */
public interface SchemaNode {
    String getName();

    boolean isSegment();

    boolean isRequired();

    void setRequired(boolean required);

    int getRepeatCount();

    void setRepeatCount(int repeatCount);

    /**
     * Whether a segment has been marked as omitted
     *
     * @return whether a segment has been marked as omitted
     */
    default boolean isOmitted() {
        // Default false; SegmentReference overrides it with its own flag.
        return false;
    }
}

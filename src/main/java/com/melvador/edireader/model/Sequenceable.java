package com.melvador.edireader.model;

/**
 * An object whose occurrences can be restricted through minimum and maximum numbers of occurrences.
 */
public interface Sequenceable {

    /**
     * In place of a count indicating the maximum number of occurrence, the value of this constant can be used to
     * specify that the maximum number of occurrences is greater than any count. This is semantically equivalent
     * to a maximum of infinity...but actually represented as zero.
     */
    int UNBOUNDED = 0;

    /**
     * Get the name of this object.
     * @return the name
     */
    String getName();
    
    /**
     * GroupNode casts a node to SegmentInGroup once this returns true, so only SegmentInGroup
     * should return true. In the shown implementations, isRepeatable treats a maximum of UNBOUNDED
     * as repeatable, and merging a bounded maximum with UNBOUNDED gives UNBOUNDED.
     */
    boolean isSegment();

    /**
     * Get the indicator of whether this segment or group is required.
     * @return true if the object is required; false otherwise.
     */
    boolean isRequired();

    /**
     * Set the indicator of whether this segment or group is required.
     * @param required the new required indicator
     */
    void setRequired(boolean required);

    /**
     * Determine whether this segment or group is "not used".
     * @return true if the object is "not used"; false otherwise.
     */
    boolean isNotUsed();

    /**
     * Set whether this segment or group is "not used".
     * @param notUsed the new "not used" indicator
     */
    void setNotUsed(boolean notUsed);

    /**
     * Get the maximum number of occurrences.
     * @return the maximum number of occurrences
     */
    int getMaxOccurrences();

    /**
     * Set the maximum number of occurrences.
     * @param maxOccurrences the new maximum number of occurrences.
     */
    void setMaxOccurrences(int maxOccurrences);

    /**
     * Determine whether this segment or group can occur more than once.
     * @return true if repetitions are allowed; false otherwise.
     */
    boolean isRepeatable();

}

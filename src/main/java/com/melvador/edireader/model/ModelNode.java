package com.melvador.edireader.model;

/**
 * A node of an EdiModel. The segment groups, segment references, segments and elements of the
 * model keep their occurrence settings as a repeat count (SchemaNode), while groups and segments built
 * through GroupNode and SegmentInGroup keep them as maximum occurrences (Sequenceable). Each node
 * implements one of the two forms; the defaults here answer the other form through it.
 */
public interface ModelNode extends SchemaNode, Sequenceable {

    @Override
    default int getRepeatCount() {
        return getMaxOccurrences();
    }

    @Override
    default void setRepeatCount(int repeatCount) {
        setMaxOccurrences(repeatCount);
    }

    @Override
    default int getMaxOccurrences() {
        return getRepeatCount();
    }

    @Override
    default void setMaxOccurrences(int maxOccurrences) {
        setRepeatCount(maxOccurrences);
    }

    /**
     * Zero, the UNBOUNDED value, counts as repeatable.
     */
    @Override
    default boolean isRepeatable() {
        return getMaxOccurrences() != 1;
    }

    @Override
    default boolean isNotUsed() {
        return isOmitted();
    }

    /**
     * Nodes that keep no such flag under this name (segment references mark themselves omitted,
     * elements complete) refuse the call.
     */
    @Override
    default void setNotUsed(boolean notUsed) {
        throw new UnsupportedOperationException("setNotUsed on " + getName());
    }
}

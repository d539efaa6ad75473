package com.melvador.edireader.elaborator.sax.model;

import com.melvador.edireader.model.GroupNode;

/**
 * What a segment does to the loop nesting: how many open loops it closes and which loop, if any,
 * it enters.
 */
public class LoopTransition {
    private final int groupsClosed;
    private final GroupNode groupEntered;
    private final boolean parentGroupIncluded;

    public LoopTransition(int groupsClosed, GroupNode groupEntered, boolean parentGroupIncluded) {
        this.groupsClosed = groupsClosed;
        this.groupEntered = groupEntered;
        this.parentGroupIncluded = parentGroupIncluded;
    }

    public int getGroupsClosed() {
        return groupsClosed;
    }

    /**
     * The group entered, or null when the segment only closes loops.
     */
    public GroupNode getGroupEntered() {
        return groupEntered;
    }

    /**
     * True when the entered group's parent group is entered along with it.
     */
    public boolean isParentGroupIncluded() {
        return parentGroupIncluded;
    }
}

package com.melvador.edireader.sax.loop.filter;

import com.melvador.edireader.model.AbstractNode;

/**
 * What a segment does to the loops of a transaction: how many open loops it closes, and the loop
 * it opens, if any.
 */
public class MatchResult {
    private final int count;
    private final AbstractNode node;
    private final boolean repeating;

    /**
     * @param count     the number of open loops that the segment closes
     * @param node      the loop that the segment opens, or null
     * @param repeating whether the opened loop is also wrapped in a loop for its repetitions
     */
    public MatchResult(int count, AbstractNode node, boolean repeating) {
        this.count = count;
        this.node = node;
        this.repeating = repeating;
    }

    public int getCount() {
        return count;
    }

    public AbstractNode getNode() {
        return node;
    }

    public boolean isRepeating() {
        return repeating;
    }
}

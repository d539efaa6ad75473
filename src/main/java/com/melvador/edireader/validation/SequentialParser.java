package com.melvador.edireader.validation;

import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.SegmentDefinition;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.model.SegmentReference;
import com.melvador.edireader.sax.loop.filter.MatchResult;
import com.melvador.edireader.sax.loop.filter.Mismatch;
import com.melvador.edireader.util.sax.QueuedItem;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the segments of a transaction through the loops of its model, and tells for each segment
 * which loops it closes and which loop it opens.
 */
public class SequentialParser {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());

    private final EdiModel model;
    private final byte traceLevel;
    private List<Level> stack = new ArrayList<>();
    private SegmentDefinition segment;

    public SequentialParser(EdiModel model) {
        this(model, (byte) 0);
    }

    /**
     * @param traceLevel above 0, each match is logged
     */
    public SequentialParser(EdiModel model, byte traceLevel) {
        this.model = model;
        this.traceLevel = traceLevel;
        stack.add(new Level(model.getComposite("top"), 1));
    }

    /**
     * Matches the next segment of the transaction against the model. When the segment fits
     * nowhere, the position in the model stays as it was.
     *
     * @param segmentId the segment's tag
     * @param lookAhead the events that follow, the starts with their text
     * @return null when the segment stays in the current loop, a Mismatch when it fits nowhere, or
     * else the number of loops it closes and the loop it opens
     */
    public MatchResult matchChild(String segmentId, List<QueuedItem> lookAhead) {
        // A segment that fits nowhere only closes levels, and leaves every level as it was.
        final List<Level> saved = new ArrayList<>(stack);
        final MatchResult result = match(segmentId, lookAhead);
        if (result instanceof Mismatch) stack = saved;
        if (traceLevel > 0)
            logger.debug("Segment " + segmentId + ": " + (result == null ? "stays in " + currentSegment().getName()
                    : result.getCount() + " loop(s) closed, " + (result.getNode() == null ? "none" : result.getNode().getName()) + " opened"));
        return result;
    }

    private MatchResult match(String segmentId, List<QueuedItem> lookAhead) {
        SegmentGroup nested = null;
        int position = top().position;
        int skip = position - 1;
        for (final AbstractNode node : top().group.getChildren()) {
            if (skip > 0) {
                skip--;
                continue;
            }
            if (node instanceof SegmentGroup) {
                final SegmentGroup group = (SegmentGroup) node;
                final SegmentReference first = group.getFirstSegment();
                if (first != null && segmentId.equals(first.getBaseName()) && !accepts(group, lookAhead)) {
                    nested = group;
                    segment = first.getSegment();
                    break;
                }
            } else if (node instanceof SegmentReference && segmentId.equals(node.getBaseName())) {
                // The first segment of a loop met again starts the loop over, unless nothing else
                // in the loop takes it.
                if (position == 1 && !isTop()) {
                    position++;
                    continue;
                }
                top().position = position;
                segment = ((SegmentReference) node).getSegment();
                return null;
            }
            position++;
        }

        if (nested != null) {
            // The position stays on the loop, so that a repetition can open it again from here.
            top().position = position;
            stack.add(new Level(nested, 1));
            return new MatchResult(0, nested, false);
        }
        if (isTop()) return new Mismatch(segmentId, top().group.getName());

        // Close the current loop and go on in the one around it.
        stack.remove(stack.size() - 1);
        final MatchResult outer = match(segmentId, lookAhead);
        if (outer == null) return new MatchResult(1, null, false);
        if (outer instanceof Mismatch) return outer;
        return new MatchResult(1 + outer.getCount(), outer.getNode(), outer.isRepeating());
    }

    /**
     * Decides whether a loop whose first segment matched is to be opened.
     *
     * @param group     the loop
     * @param parseStack the events that follow, the starts with their text
     * @return true to deny the loop, false to open it
     */
    protected boolean accepts(SegmentGroup group, List parseStack) {
        return false;
    }

    /**
     * @return the current loop
     */
    public SegmentGroup currentSegment() {
        return top().group;
    }

    /**
     * @return the model's segment that the last segment matched
     */
    public SegmentDefinition getSegments() {
        return segment;
    }

    /**
     * @return the number of loops open
     */
    public int getDepth() {
        return stack.size() - 1;
    }

    protected final EdiModel getModel() {
        return model;
    }

    private Level top() {
        return stack.get(stack.size() - 1);
    }

    private boolean isTop() {
        return stack.size() == 1;
    }

    /**
     * One open loop: its group and the 1-based position in it from which segments are matched.
     */
    private static final class Level {
        private final SegmentGroup group;
        private int position;

        Level(SegmentGroup group, int position) {
            this.group = group;
            this.position = position;
        }
    }
}

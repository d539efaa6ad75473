/*
 * Walks an ordered collection of schema nodes against incoming segment names, one match call per
 * segment. match returns null when the segment fits, or an error object for excess repetition, a
 * skipped required item, or an unexpected segment. advance moves the cursor onto either a single
 * item or a run of consecutive omitted items with the same normalized name, which is matched as
 * one unit. When the input ends, collectRemaining reports the required items never reached. Every
 * error is built with zero positions.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.error.loop.LoopRepetitionError;
import com.melvador.edireader.error.loop.MissingLoopError;
import com.melvador.edireader.error.segment.DottedName;
import com.melvador.edireader.error.segment.MissingSegmentError;
import com.melvador.edireader.error.segment.SegmentRepetitionError;
import com.melvador.edireader.error.segment.UnexpectedSegmentError;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.model.SchemaNode;
import com.melvador.edireader.util.ElementIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A Cursor is a marker upon some collection, which we can consult for the current
 * Position, match the incoming segment name against it, and then possibly advance
 * the Position.
 */
public final class ModelCursor {

    private final String name;
    private final Collection items;
    /**
     * Matches counted on the current item; it is reset to 0 on every move and compared with the
     * item's repeat count.
     */
    private int position;
    private Iterator iterator;
    /**
     * After each advance, at most one of current and group is set.
     */
    private SchemaNode current;
    private GroupKey group;
    /**
     * Item read ahead while collecting an omitted run, and consumed by the next advance.
     */
    private SchemaNode pending;

    public ModelCursor(String name, Collection items) {
        this.name = name;
        this.items = items;
    }

    /**
     * The first call moves onto the first item, because both current and group start null.
     */
    public final SegmentBase match(final String segmentName) {
        if (current == null && group == null) advance();

        if (current != null) {

            if (matchesCurrent(segmentName)) {
                position++;
                final int repeatCount = current.getRepeatCount();
                // A repeat count of zero or less means no limit. With a count of 2, the third
                // match makes position 3, which exceeds 2 and yields a repetition error while the
                // cursor stays on the item.
                if (repeatCount > 0 && position > repeatCount) {
                    if (current.isSegment())
                        return new SegmentRepetitionError(current.getName(), 0, 0, 0, null, position);
                    else
                        return new LoopRepetitionError(
                                (current instanceof SegmentGroup) ?
                                        ((SegmentGroup) current).getFirstSegment().getSegment().getName() :
                                        "?",
                                0, 0, 0, current.getName(), position);
                } else {
                    return null;
                }
            }
        } else if (group != null) {
            // Matches against an omitted run are not counted, so such runs have no repetition
            // limit.
            if (matchesCurrent(segmentName)) return null;
        }

        // Optional items and omitted runs are skipped until one matches. The first required item
        // that does not match stops the scan, and the cursor stays on it without consuming the
        // segment.
        while (advance()) {
            if (matchesCurrent(segmentName)) {
                position++;
                return null;
            }
            if (current == null || !current.isRequired())
                continue;

            // A required item with more items after it is reported as missing; if it is the last
            // item, the segment is reported as unexpected.
            if (iterator.hasNext())
                return new MissingSegmentError(current.getName(), 0, 0, 0, null);
            else
                return new UnexpectedSegmentError(segmentName, 0, 0, 0, null);
        }

        // Reached when the items are exhausted; only the last part of a dotted name is reported.
        return new UnexpectedSegmentError(new DottedName(segmentName).getLastPart(), 0, 0, 0, null);
    }

    /**
     * Try to match the incoming segment name with the current position or group.
     *
     * @param segmentName found
     * @return true if match
     */
    private boolean matchesCurrent(String segmentName) {
        // An item matches on its exact name or on either the '-' or '_' normalized form. A run
        // compares the '_' normalized incoming name with its key, which is itself '_' normalized.
        if (current != null) {
            final String currentName = current.getName();
            if (segmentName.equals(currentName)) return true;
            if (segmentName.equals(ElementIds.normalize(currentName, '-'))) return true;
            return segmentName.equals(ElementIds.normalize(currentName, '_'));
        } else if (group != null) {
            String normalizedSegmentName = ElementIds.normalize(segmentName, '_');
            final String groupName = group.getKey();
            if (normalizedSegmentName.equals(groupName)) return true;
            if (normalizedSegmentName.equals(ElementIds.normalize(groupName, '-'))) return true;
            return normalizedSegmentName.equals(ElementIds.normalize(groupName, '_'));
        } else {
            // Guards against matching while the cursor is on neither an item nor a run.
            throw new RuntimeException("Internal error: Trying to match " + segmentName + " without current item from " +
                    "model");
        }
    }

    /**
     * Advance to the following position in the list,
     * and return true if we are still in range.
     *
     * @return true if successfully advanced
     */
    private boolean advance() {
        // The iterator is created on first use, so the collection is read only once matching
        // starts.
        if (iterator == null) {
            iterator = items.iterator();
        }
        if (pending != null) {
            if (pending.isOmitted()) {
                // A run that follows another run directly is presented here; the last item of a
                // run that ended the items is not presented again.
                final boolean newRun = group == null || !group.getKey().equals(ElementIds.normalize(pending.getName(), '_'));
                group = new GroupKey(pending.getName());
                group.addMember(pending);
                position = 0;
                pending = null;
                current = null;
                // When the run is not new, control falls through to read the next item from the
                // iterator.
                if (newRun) {
                    while (iterator.hasNext()) {
                        final SchemaNode next = (SchemaNode) iterator.next();
                        if (next.isOmitted() && group.getKey().equals(ElementIds.normalize(next.getName(), '_')))
                            group.addMember(next);
                        else {
                            pending = next;
                            break;
                        }
                    }
                    // True even when the run ended the items, in which case pending stays null.
                    return true;
                }
            } else {
                current = pending;
                position = 0;
                group = null;
                pending = null;
                return true;
            }
        }
        if (iterator.hasNext()) {
            pending = (SchemaNode) iterator.next();
            if (pending.isOmitted()) {
                group = new GroupKey(pending.getName());
                group.addMember(pending);
                current = null;
                // Collects the run. pending is left on the first item that breaks it, or on the
                // run's last item if the items end.
                while (iterator.hasNext()) {
                    pending = (SchemaNode) iterator.next();
                    if (pending.isOmitted() && group.getKey().equals(ElementIds.normalize(pending.getName(), '_')))
                        group.addMember(pending);
                    else break;
                }
            } else {
                current = pending;
                pending = null;
                group = null;
            }
        } else {
            // Clearing state at the end makes match report the segment as unexpected, and stops
            // collectRemaining.
            position = 0;
            current = null;
            group = null;
            return false;
        }
        position = 0;
        return !(current == null && group == null);
    }

    /**
     * Returns null rather than an empty list when nothing required remains. The item the cursor is
     * on at the call is not checked; checking starts with the next one.
     */
    public final List collectRemaining() {
        List errors = null;
        while (advance()) {
            if (current == null || !current.isRequired())
                continue;
            if (errors == null) errors = new ArrayList();
            if (current.isSegment())
                errors.add(new MissingSegmentError(current.getName(), 0, 0, 0, null));
            else {
                // Any required item that is not a segment is treated as a SegmentGroup and reported
                // by its first segment.
                final String groupName = ((SegmentGroup) current).getName();
                final String segmentName = ((SegmentGroup) current).getFirstSegment().getName();
                errors.add(new MissingLoopError(segmentName, 0, 0, 0, groupName));
            }
        }
        return errors;
    }

    public final String getName() {
        return name;
    }
}

/*
 * Confirms or rejects a tentative match of an incoming segment to a model group by looking one
 * segment ahead. accepts takes the Id from the first queued "segment" start event and compares it
 * with the group's next child after its first. A segment reference is compared by name, and a
 * nested group by its first segment's base name. Returning false confirms the group and true
 * reports a clash.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.util.sax.QueuedStartItem;
import com.melvador.edireader.util.sax.QueuedItem;
import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.model.SegmentReference;

import java.util.List;

/**
 * Decides whether a matched model group applies by looking ahead at the next
 * segment in the input stream and checking whether it is allowed as the
 * second item of that group.
 */
public final class LookAheadValidator extends SequentialParser {

    public LookAheadValidator(EdiModel ediModel) {
        super(ediModel, (byte) 0);
    }

    /**
     * Example: for a group whose children are LIN then QTY, a queued QTY gives false (confirmed),
     * while a queued PRI gives true (clash).
     */
    @Override
    protected final boolean accepts(SegmentGroup ediGroup, List parseStack) {
        final String intro = "We have matched an incoming " + ediGroup.getFirstSegment().getName() + " segment with "
                + ediGroup.getName() + ", but need to confirm or deny by looking ahead at what segment comes next";

        // Only start events named "segment" are examined. If the group has no reference or
        // subgroup after its first child, the scan moves on to the next queued segment.
        for (QueuedItem elementXml : (List<QueuedItem>) parseStack) {
            if (elementXml instanceof QueuedStartItem) {
                final QueuedStartItem elementRule = (QueuedStartItem) elementXml;
                if (elementRule.getLocalName().equals("segment")) {
                    final String id = elementRule.getAttributes().getValue("Id");
                    final String question = id
                            + " is the next segment to appear as input. Is it allowed as the 2nd segment in "
                            + ediGroup.getName() + " ?";
                    // The flag skips the group's first child, which is the segment already
                    // matched.
                    boolean first = true;
                    for (AbstractNode member : ediGroup.getChildren()) {
                        if (first) {
                            first = false;
                        } else if (member instanceof SegmentReference) {
                            if (member.getName().equals(id)) {
                                final String outcome = "... " + id + " confirmed (no clash detected)";
                                return false;
                            } else {
                                final String outcome = "... " + id + " denied (clash detected)";
                                return true;
                            }
                        } else if (member instanceof SegmentGroup) {
                            final SegmentGroup mgChild = (SegmentGroup) member;
                            final String detail = "... the 2nd item in " + ediGroup.getName() + " is the group "
                                    + mgChild.getName() + ", so we will consider its first segment";
                            // A nested group is represented by the base name of its first segment,
                            // not by the group's own name.
                            final String childName = mgChild.getFirstSegment().getBaseName();
                            if (childName.equals(id)) {
                                final String outcome = "... " + id + " confirmed (no clash detected)";
                                return false;
                            } else {
                                final String outcome = "... " + id + " denied (clash detected)";
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // With no queued segment or no child to compare, the group is confirmed.
        return false;
    }
}

package com.melvador.edireader.validation;

import com.melvador.edireader.EDIAttributes;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Keeps track of the functional groups met in the input and of the transactions in each, by their
 * attributes, so that an acknowledgment can name them.
 */
public final class SegmentGroups {
    private final List groups = new ArrayList();

    public void addGroup(Attributes groupAttributes) {
        groups.add(new SegmentGroup(copy(groupAttributes)));
    }

    /**
     * Adds a transaction to the last group. A transaction met before any group starts a group
     * without attributes.
     */
    public void addToLastGroup(Attributes transactionAttributes) {
        if (groups.isEmpty()) groups.add(new SegmentGroup(new EDIAttributes()));
        ((SegmentGroup) groups.get(groups.size() - 1)).addItem(copy(transactionAttributes));
    }

    /**
     * @return the groups, each a SegmentGroup, in input order
     */
    public List getGroups() {
        return groups;
    }

    private static EDIAttributes copy(Attributes attributes) {
        final EDIAttributes copy = new EDIAttributes();
        if (attributes != null) copy.setAttributes(attributes);
        return copy;
    }
}

package com.melvador.edireader.validation;

import com.melvador.edireader.EDIAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * One functional group met in the input: its attributes and the attributes of its transactions.
 */
public final class SegmentGroup {
    private final EDIAttributes attributes;
    private final List items = new ArrayList();

    SegmentGroup(EDIAttributes attributes) {
        this.attributes = attributes;
    }

    public EDIAttributes getAttributes() {
        return attributes;
    }

    void addItem(EDIAttributes transactionAttributes) {
        items.add(transactionAttributes);
    }

    /**
     * @return the attributes of each transaction in the group, in input order
     */
    public List getItems() {
        return items;
    }
}

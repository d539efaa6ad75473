package com.melvador.edireader.validation;

import com.melvador.edireader.model.AbstractElement;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.SegmentDefinition;
import com.melvador.edireader.util.ElementIds;

import java.util.Iterator;

/**
 * Stands in for a segment that the model does not describe, so that its elements can still be
 * checked: every element looked up in it is a simple alphanumeric element of length 1 to 100.
 */
final class SegmentFactory extends SegmentDefinition {

    SegmentFactory(String id) {
        super(id);
    }

    @Override
    public AbstractElement findElement(final String compId, final Iterator it, final AbstractElement curr) {
        final ElementInSegment element = new ElementInSegment(ElementIds.normalizeId(compId, false), null, 0, compId, false);
        element.setDataType(DataType.AN);
        element.setMinLength(1);
        element.setMaxLength(100);
        return element;
    }
}

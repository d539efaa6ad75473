/*
 * Lifts an element error to the segment level. The public constructor copies the element error's
 * category, name, position and group name into a segment error with the fixed description "Segment
 * has data element errors". It reports code 8 with value 12.
 */
package com.melvador.edireader.error.segment;

import com.melvador.edireader.error.element.ElementError;
import com.melvador.edireader.model.error.ErrorType;

public final class SegmentDataError extends SegmentError {

    private SegmentDataError(final ErrorType category, final String name, final int position, final String groupName) {
        super(category, name, position, groupName, "Segment has data element errors");
    }

    public SegmentDataError(final ElementError elementError) {
        this(elementError.getCategory(), elementError.getName(), elementError.getPosition(), elementError.getGroupName());
    }

    @Override
    public String getCode() {
        return "8"; // segment has data element errors
    }

    @Override
    public String getValue() {
        return "12"; // invalid
    }
}

/*
 * Segment error for a segment found at a position where it is not expected. The base receives only
 * the segment name and the message, with zero location numbers. It reports code 2 with value 33.
 */
package com.melvador.edireader.error.segment;

import com.melvador.edireader.model.error.ErrorType;

public final class UnexpectedSegmentError extends SegmentError {

    public UnexpectedSegmentError(final String name, final int identity, final int position, final int transactionNumber, final String groupName) {
        super(ErrorType.UNEXPECTED_SEGMENT, name, 0, 0, 0, null,
                "Unexpected " + name + " segment at this position");
    }

    @Override
    public String getCode() {
        return "2"; // unexpected segment
    }

    @Override
    public String getValue() {
        return "33";
    }
}

/*
 * Segment error for a required segment that is absent. Only the segment name and the message reach
 * the base, with zero location numbers and a null group name. It reports code 3 with value 13.
 */
package com.melvador.edireader.error.segment;

import com.melvador.edireader.model.error.ErrorType;

public final class MissingSegmentError extends SegmentError {

    public MissingSegmentError(final String name, final int identity, final int position, final int transactionNumber, final String groupName) {
        super(ErrorType.REQUIRED_SEGMENT, name, 0, 0, 0, null,
                "Required segment " + name + " is missing");
    }

    @Override
    public String getCode() {
        return "3"; // mandatory segment missing
    }

    @Override
    public String getValue() {
        return "13";
    }
}

/*
 * Segment error for a segment that is repeated more often than allowed. It reports code 5 with
 * value 35.
 */
package com.melvador.edireader.error.segment;

import com.melvador.edireader.model.error.ErrorType;

public final class SegmentRepetitionError extends SegmentError {

    public SegmentRepetitionError(final String segmentName, final int identity, final int position, final int transactionNumber, final String groupName, final int consecutiveCount) {
        // consecutiveCount picks the message. A count of 3 gives "3 consecutive occurrences of X
        // exceeds maximum allowed", while a count of 2 or less gives "Segment X may not be
        // repeated".
        super(ErrorType.SEGMENT_REPETITIONS, segmentName, 0, 0, 0, null,
                consecutiveCount > 2
                        ? consecutiveCount + " consecutive occurrences of " + segmentName + " exceeds maximum allowed"
                        : "Segment " + segmentName + " may not be repeated");
    }

    @Override
    public String getCode() {
        return "5"; // too many data segment repetitions
    }

    @Override
    public String getValue() {
        return "35";
    }
}

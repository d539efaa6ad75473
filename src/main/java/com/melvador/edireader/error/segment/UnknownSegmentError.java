/*
 * Segment error for a segment name that is not recognized for the transaction. Unlike the missing,
 * unexpected and repetition errors, it passes identity, position and transaction number to the
 * base. It reports code 1 with value 33.
 */
package com.melvador.edireader.error.segment;

import com.melvador.edireader.model.error.ErrorType;

public final class UnknownSegmentError extends SegmentError {

    public UnknownSegmentError(
            final String name,
            final int identity,
            final int position,
            final int transactionNumber,
            final String groupName) {
        super(ErrorType.UNKNOWN_SEGMENT, name, identity, position, transactionNumber, null, "Segment " + name + " is not a recognized segment for this transaction.");
    }

    @Override
    public String getCode() {
        return "1"; // unrecognized segment ID
    }

    @Override
    public String getValue() {
        return "33";
    }
}

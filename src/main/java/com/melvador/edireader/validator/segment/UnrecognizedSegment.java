/*
 * Reports a segment the model does not know for the transaction, with a fixed message naming it;
 * both codes are returned as text.
 */
package com.melvador.edireader.validator.segment;

/**
 * 997 error code 1: a segment the model does not know.
 */
public class UnrecognizedSegment extends SegmentLevelComplianceError {

    public UnrecognizedSegment(String segment, int segmentPosition,
                               int transactionPosition, int functionalGroupPosition, String group) {
        super(segment, segmentPosition, transactionPosition, functionalGroupPosition, group,
                "Segment " + segment + " is not a recognized segment for this transaction.");
    }

    @Override
    public String get997Code() {
        return "1";
    }

    /**
     * UnexpectedSegment also returns "33", so only the 997 code tells the two errors apart.
     */
    @Override
    public String getCONTRLCode() {
        return "33";
    }
}

package com.melvador.edireader.validator.segment;

/**
 * 997 error code 2: a segment the model knows, at a place where it may not occur.
 */
public class UnexpectedSegment extends SegmentLevelComplianceError {

    public UnexpectedSegment(String segment, int segmentPosition,
                             int transactionPosition, int functionalGroupPosition, String group) {
        super(segment, segmentPosition, transactionPosition, functionalGroupPosition, group,
                "Unexpected " + segment + " segment at this position");
    }

    @Override
    public String get997Code() {
        return "2";
    }

    @Override
    public String getCONTRLCode() {
        return "33";
    }
}

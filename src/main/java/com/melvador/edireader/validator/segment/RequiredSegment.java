/*
 * Reports an absent mandatory segment as a segment-level error with a fixed message naming the
 * segment; the two code methods return its acknowledgment codes as text.
 */
package com.melvador.edireader.validator.segment;

/**
 * 997 error code 3: a mandatory segment is missing.
 */
public class RequiredSegment extends SegmentLevelComplianceError {

    public RequiredSegment(String segment, int segmentPosition,
                           int transactionPosition, int functionalGroupPosition, String group) {
        super(segment, segmentPosition, transactionPosition, functionalGroupPosition, group,
                "Required segment " + segment + " is missing");
    }

    @Override
    public String get997Code() {
        return "3";
    }

    /**
     * The CONTRL code is "13", returned as text like the 997 code.
     */
    @Override
    public String getCONTRLCode() {
        return "13";
    }
}

/*
 * Reports a segment repeated more often than the model allows. The wording of the message depends
 * on the occurrence count, while both acknowledgment codes are fixed.
 */
package com.melvador.edireader.validator.segment;

/**
 * 997 error code 5: a segment occurs more often in a row than the model allows.
 */
public class TooManyRepetitions extends SegmentLevelComplianceError {

    public TooManyRepetitions(String segment, int segmentPosition,
                              int transactionPosition, int functionalGroupPosition, String group,
                              int occurrences) {
        // More than two occurrences put the count in the message, so 5 gives "5 consecutive
        // occurrences of REF exceeds maximum allowed". A count of 2 or fewer gives "Segment REF
        // may not be repeated".
        super(segment, segmentPosition, transactionPosition, functionalGroupPosition, group,
                occurrences > 2
                        ? occurrences + " consecutive occurrences of " + segment + " exceeds maximum allowed"
                        : "Segment " + segment + " may not be repeated");
    }

    @Override
    public String get997Code() {
        return "5";
    }

    @Override
    public String getCONTRLCode() {
        return "35";
    }
}

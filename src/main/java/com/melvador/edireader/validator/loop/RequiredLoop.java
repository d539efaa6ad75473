package com.melvador.edireader.validator.loop;

/**
 * 997 error code 3
 */
public class RequiredLoop extends LoopLevelComplianceError {
    /**
     * @param segment                 the segment name in which the noncompliance occurred
     * @param segmentPosition         the absolute position of the offending segment within
     *                                the entire interchange, counting all segments including
     *                                ISA, GS, and ST
     * @param transactionPosition     the position of the offending segment within its
     *                                transaction segment set (ST - SE segments)
     * @param functionalGroupPosition the position of the offending segment within its
     *                                functional group (GS segment)
     * @param group                   the name of the SegmentGroup in which this occurred
     */
    public RequiredLoop(String segment, int segmentPosition,
                        int transactionPosition, int functionalGroupPosition, String group) {
        // Example: group "N1" with segment "N1" gives "Required loop N1, starting with N1 segment,
        // is missing."
        super(segment, segmentPosition, transactionPosition,
                functionalGroupPosition, group,
                "Required loop " + group + ", starting with " + segment + " segment, is missing.");
    }

    /**
     * 997 code 3 is the same value used for TooManyElements.
     */
    @Override
    public String get997Code() {
        return "3";
    }

    @Override
    public String getCONTRLCode() {
        return "xx";
    }
}

package com.melvador.edireader.validator.loop;

import com.melvador.edireader.validator.ComplianceError;

/**
 * Any non-compliance at the group or segment set level sub-class this error type
 */
public abstract class LoopLevelComplianceError extends ComplianceError {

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
     * @param message                 textual description of the noncompliance
     */
    protected LoopLevelComplianceError(String segment, int segmentPosition,
                                       int transactionPosition, int functionalGroupPosition, String group,
                                       String message) {
        super(segment, segmentPosition, transactionPosition,
                functionalGroupPosition, group, message);
    }

    public boolean isSegmentLevel() {
        return false;
    }

    public boolean isLoopLevel() {
        return true;
    }

    public boolean isElementLevel() {
        return false;
    }

    /**
     * Prefixes the segment position, e.g. "At position 42. Required loop 2000A, starting with HL
     * segment, is missing."
     */
    @Override
    public String toString() {
        return "At position " + getSegmentPosition() + ". " +
                getMessage();
    }
}

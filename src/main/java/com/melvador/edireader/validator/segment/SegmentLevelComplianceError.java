/*
 * Base for errors about a segment as a whole. The constructor passes the segment name, positions,
 * group and message unchanged to ComplianceError, and the three level flags classify every
 * subclass as segment level.
 */
package com.melvador.edireader.validator.segment;

import com.melvador.edireader.validator.ComplianceError;

/**
 * Any non-compliance of a segment as a whole sub-classes this error type.
 */
public abstract class SegmentLevelComplianceError extends ComplianceError {

    protected SegmentLevelComplianceError(String segment, int segmentPosition,
                                          int transactionPosition, int functionalGroupPosition, String group,
                                          String message) {
        super(segment, segmentPosition, transactionPosition,
                functionalGroupPosition, group, message);
    }

    /**
     * Subclasses that do not override these flags report exactly one level as true, so callers can
     * branch on whichever flag they test.
     */
    public boolean isSegmentLevel() {
        return true;
    }

    public boolean isLoopLevel() {
        return false;
    }

    public boolean isElementLevel() {
        return false;
    }
}

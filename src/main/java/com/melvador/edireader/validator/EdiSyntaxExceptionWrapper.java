/*
 * Wraps an EDISyntaxException as a segment-level ComplianceError, taking the error segment number
 * and message from the exception, with no group and no acknowledgment codes; toString shows the
 * message alone.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.error.GroupControlNumberException;
import com.melvador.edireader.error.GroupCountException;
import com.melvador.edireader.error.InterchangeControlNumberException;
import com.melvador.edireader.error.SegmentCountException;
import com.melvador.edireader.error.TransactionControlNumberException;
import com.melvador.edireader.error.TransactionCountException;

public class EdiSyntaxExceptionWrapper extends ComplianceError {
    protected EdiSyntaxExceptionWrapper(EDISyntaxException ediSyntaxException) {
        super(inferSegmentType(ediSyntaxException)
                , ediSyntaxException.getErrorSegmentNumber()
                , null // unknown group
                , ediSyntaxException.getMessage()
        );
    }

    /**
     * Maps each exception type to the trailer segment it relates to: SE for transaction control
     * number or segment count, GE for transaction count or group control number, and IEA for
     * interchange control number or group count; any other type gives "???".
     */
    private static String inferSegmentType(EDISyntaxException ediSyntaxException) {
        if (ediSyntaxException instanceof TransactionControlNumberException
                || ediSyntaxException instanceof SegmentCountException) {
            return "SE";
        } else if (ediSyntaxException instanceof TransactionCountException
                || ediSyntaxException instanceof GroupControlNumberException) {
            return "GE";
        } else if (ediSyntaxException instanceof InterchangeControlNumberException
                || ediSyntaxException instanceof GroupCountException) {
            return "IEA";
        } else {
            return "???";
        }
    }

    /**
     * Being segment-level, the error is placed by ComplianceErrorsMerger right after the segment
     * found by its position.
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

    public String get997Code() {
        return null;
    }

    public String getCONTRLCode() {
        return null;
    }

    public String toString() {
        return getMessage();
    }
}

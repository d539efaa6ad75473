package com.melvador.edireader.validator;

import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.error.GroupControlNumberException;
import com.melvador.edireader.error.GroupCountException;
import com.melvador.edireader.error.InterchangeControlNumberException;
import com.melvador.edireader.error.SegmentCountException;
import com.melvador.edireader.error.TransactionControlNumberException;
import com.melvador.edireader.error.TransactionCountException;

/**
 * A EdiSyntaxExceptionWrapper is a ComplianceError that wraps an EDISyntaxException, carrying its
 * segment number and message, so that it can be merged into a standard ComplianceErrors report.
 * <p/>
 * The segment type is inferred from the kind of EDISyntaxException: SE, GE or IEA.
 */
public class EdiSyntaxExceptionWrapper extends ComplianceError {

    /**
     * Carries no element reference. The segment number and message come from the wrapped
     * exception.
     */
    protected EdiSyntaxExceptionWrapper(final EDISyntaxException ediSyntaxException) {
        super(inferSegmentType(ediSyntaxException), ediSyntaxException.getErrorSegmentNumber(), null, ediSyntaxException.getMessage());
    }

    /**
     * Checked in order, and the first match wins. Any other exception type yields "???".
     */
    private static String inferSegmentType(final EDISyntaxException ediSyntaxException) {
        if (ediSyntaxException instanceof TransactionControlNumberException) return "SE";
        if (ediSyntaxException instanceof SegmentCountException) return "SE";
        if (ediSyntaxException instanceof TransactionCountException) return "GE";
        if (ediSyntaxException instanceof GroupControlNumberException) return "GE";
        if (ediSyntaxException instanceof InterchangeControlNumberException) return "IEA";
        if (ediSyntaxException instanceof GroupCountException) return "IEA";
        return "???";
    }

    @Override
    public boolean isSegmentLevel() {
        return true;
    }

    @Override
    public boolean isLoopLevel() {
        return false;
    }

    @Override
    public boolean isElementLevel() {
        return false;
    }

    @Override
    public String get997Code() {
        return null;
    }

    @Override
    public String getCONTRLCode() {
        return null;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}

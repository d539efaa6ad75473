package com.melvador.edireader.validation;

import com.melvador.edireader.exceptions.EdiException;
import com.melvador.edireader.exceptions.GroupCountError;
import com.melvador.edireader.exceptions.GroupTrailerError;
import com.melvador.edireader.exceptions.InterchangeCountError;
import com.melvador.edireader.exceptions.InterchangeTrailerError;
import com.melvador.edireader.exceptions.TransactionCountError;
import com.melvador.edireader.exceptions.TransactionTrailerError;
import com.melvador.edireader.model.error.ErrorType;

/**
 * A segment reported for a syntax error, named after the trailer segment the error concerns.
 */
public final class SyntaxErrorSegment
        extends SegmentBase {

    protected SyntaxErrorSegment(EdiException ex) {
        // Named after the trailer the error concerns: transaction errors give SE, group errors GE,
        // interchange errors IEA, and anything else "???". There is no group name.
        super(ErrorType.SYNTAX,
                (ex instanceof TransactionCountError || ex instanceof TransactionTrailerError) ? "SE" :
                        (ex instanceof GroupCountError || ex instanceof GroupTrailerError) ? "GE" :
                                (ex instanceof InterchangeCountError || ex instanceof InterchangeTrailerError) ? "IEA" :
                                        "???",
                ex.getPosition(),
                null,
                ex.getMessage());
    }

    @Override
    public final boolean isError() {
        return true;
    }

    @Override
    public final boolean isUnknown() {
        return false;
    }

    @Override
    public final String getViolation() {
        // Syntax errors carry no violation or declared name.
        return null;
    }

    @Override
    public final String getDeclaredName() {
        return null;
    }

    @Override
    public final String toString() {
        // Only the exception message, without the position details from the base class.
        return getDescription();
    }
}

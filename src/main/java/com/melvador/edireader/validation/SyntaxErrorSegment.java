/*
 * Wraps an EDISyntaxException as a SegmentBase that is always an error, never ignorable, and has
 * no code or value.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.error.TransactionCountException;
import com.melvador.edireader.error.GroupControlNumberException;
import com.melvador.edireader.error.GroupCountException;
import com.melvador.edireader.error.InterchangeControlNumberException;
import com.melvador.edireader.error.SegmentCountException;
import com.melvador.edireader.error.TransactionControlNumberException;
import com.melvador.edireader.model.error.ErrorType;

/**
 * A segment reported for a syntax error, named after the trailer segment the error concerns.
 */
public final class SyntaxErrorSegment
        extends SegmentBase {

    protected SyntaxErrorSegment(EDISyntaxException ex) {
        // The name follows the exception type: segment count and transaction control number errors
        // name SE, transaction count and group control number errors name GE, group count and
        // interchange control number errors name IEA, and any other gives "???". The position is
        // the exception's error segment number, with no group name.
        super(ErrorType.SYNTAX,
                (ex instanceof SegmentCountException || ex instanceof TransactionControlNumberException) ? "SE" :
                        (ex instanceof TransactionCountException || ex instanceof GroupControlNumberException) ? "GE" :
                                (ex instanceof GroupCountException || ex instanceof InterchangeControlNumberException) ? "IEA" :
                                        "???",
                ex.getErrorSegmentNumber(),
                null,
                ex.getMessage());
    }

    @Override
    public final boolean isError() {
        return true;
    }

    @Override
    public final boolean isIgnorable() {
        return false;
    }

    @Override
    public final String getCode() {
        return null;
    }

    @Override
    public final String getValue() {
        return null;
    }

    /**
     * Only the exception message is shown, without the base class's name and position text.
     */
    @Override
    public final String toString() {
        return getDescription();
    }
}

/*
 * Loop error for a required loop that is absent. The message names the loop and the segment it
 * starts with, and code 3 is paired with the value "xx".
 */
package com.melvador.edireader.error.loop;

import com.melvador.edireader.model.error.ErrorType;

public final class MissingLoopError extends LoopError {

    public MissingLoopError(final String segmentName, final int identity, final int position, final int transactionNumber, final String loopName) {
        // Only segmentName and loopName reach the base; zero is passed in place of the numeric
        // arguments.
        super(ErrorType.REQUIRED_LOOP, segmentName, 0, 0, 0, loopName,
                "Required loop " + loopName + ", starting with " + segmentName + " segment, is missing.");
    }

    @Override
    public String getCode() {
        return "3"; // mandatory loop missing
    }

    @Override
    public String getValue() {
        return "xx"; // xx is not an X12 standard
    }
}

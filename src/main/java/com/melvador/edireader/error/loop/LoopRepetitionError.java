/*
 * Records a loop-repetition error for a segment group, choosing its description text from the
 * consecutive count and reporting code "7" with value "xx"; toString joins the group, starting
 * segment, position and description.
 */
package com.melvador.edireader.error.loop;

import com.melvador.edireader.model.error.ErrorType;

public final class LoopRepetitionError extends LoopError {

    public LoopRepetitionError(final String segmentName, final int identity, final int position, final int transactionNumber, final String currentGroupName, final int consecutiveCount) {
        // A consecutiveCount of 3 gives "3 consecutive occurrences of G exceeds maximum allowed",
        // while 2 or less gives "Loop G may not be repeated".
        super(ErrorType.LOOP_REPETITIONS, segmentName, identity, position, transactionNumber, currentGroupName,
                consecutiveCount > 2
                        ? consecutiveCount + " consecutive occurrences of " + currentGroupName + " exceeds maximum allowed"
                        : "Loop " + currentGroupName + " may not be repeated");
    }

    @Override
    public String getCode() {
        return "7"; // too many loop occurrences
    }

    @Override
    public String getValue() {
        return "xx"; // xx is not an X12 standard
    }

    @Override
    public String toString() {
        return "Group " + getGroupName() + " starting with segment " + getName() + " at position " + getPosition() + ". " + getDescription();
    }
}

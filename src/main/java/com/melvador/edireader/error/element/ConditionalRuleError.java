package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

/**
 * A conditional rule usage error occurs when one or more data elements of a
 * segment (including composites) fail to satisfy conditional usage rules.
 */
public final class ConditionalRuleError extends ElementError {
    public ConditionalRuleError(final int identity, final int position, final int transactionSetPosition,
                                final String elementId, final int elementIndex,
                                final int subElementIndex, final String groupName,
                                final String description) {
        super(ErrorType.CONDITIONAL_RULE, elementId, identity, position,
                transactionSetPosition, groupName, description);

        // Builds a dashed ID: elementId "3" with subElementIndex 2 and elementIndex 0 gives
        // "3-2-1"; with subElementIndex 0 it gives "3-1".
        String fullElementId = elementId + "-";
        if (subElementIndex > 0) {
            // A three-level dashed ID.
            fullElementId += subElementIndex + "-";
        }
        // An index of 0 is reported as 1, so the last part is never 0.
        int constrainedElementIndex = elementIndex != 0 ? elementIndex : 1;
        fullElementId += constrainedElementIndex;
        setElementId(fullElementId);
    }

    @Override
    public String getCode() {
        // Returns "10" only when the description mentions "may be present"; a null description
        // gives "2".
        final String description = getDescription();
        if (description != null && description.contains("may be present"))
            return "10";
        return "2";
    }

    @Override
    public String getValue() {
        return "13";
    }
}

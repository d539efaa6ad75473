package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

/**
 * Used when an element, or composite occurs, but is marked as not-used.
 */
public final class NotUsedElementError extends ElementError {

    public NotUsedElementError(final String elementId, final int identity, final int position, final int transactionSetPosition, final String name, final String groupName) {
        // The description is fixed at construction and names the element ID as given.
        super(ErrorType.NOT_USED, name, identity, position, transactionSetPosition, groupName, "Not used data element " + elementId + " contains data.");
        // The ID must be non-null and dashed, since it is parsed into element and repetition
        // indexes.
        setElementId(elementId);
    }

    @Override
    public String getCode() {
        return "1"; // mandatory data element missing
    }

    @Override
    public String getValue() {
        return "13"; // is present but not used
    }
}

package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

/**
 * Used when a required data element is missing.
 */
public final class MissingElementError extends ElementError {

    public MissingElementError(final String elementId, final int identity, final int position, final int transactionSetPosition, final String name, final String groupName) {
        // The description is fixed here; no value is recorded, so getElementValue returns null.
        super(ErrorType.REQUIRED_ELEMENT, name, identity, position, transactionSetPosition, groupName,
                "Required data element " + elementId + " is missing.");
        setElementId(elementId);
    }

    @Override
    public String getCode() {
        return "1"; // mandatory data element missing
    }

    @Override
    public String getValue() {
        // Same value "13" as NotUsedElementError; the two differ only in category and description.
        return "13";
    }
}

package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

/**
 * Used when a data element that is not a composite contains the sub-element delimiter character.
 */
public final class CompositeDelimiterError extends ElementError {

    public CompositeDelimiterError(final String elementId, int identity, final int position, final int transactionSetPosition, final String name, final String groupName) {
        // The description is fixed here; the group name is not kept.
        super(ErrorType.REQUIRED_ELEMENT, name, identity, position, transactionSetPosition, null,
                "Data element " + elementId + " is not a composite, but has the sub-element delimiter within its value.");
        setElementId(elementId);
    }

    @Override
    public String getCode() {
        return "6"; // data element invalid
    }

    @Override
    public String getValue() {
        // Value "13" matches the missing and not-used element errors; code "6" sets this one
        // apart.
        return "13";
    }
}

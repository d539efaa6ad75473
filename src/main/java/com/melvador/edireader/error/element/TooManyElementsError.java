/*
 * Element error for data beyond the segment's defined elements. It records the surplus element id
 * and value, which getDescription appends to the base description, and it always reports code 3
 * with value 16.
 */
package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

public final class TooManyElementsError extends ElementError {

    public TooManyElementsError(final String elementId, final String name, final int position, final int transactionNumber, final int functionalGroupNumber, final String groupName, final String value) {
        super(ErrorType.UNEXPECTED_ELEMENT, name, position, transactionNumber, functionalGroupNumber, null, null);
        setValue(value);
        setElementId(elementId);
    }

    @Override
    public String getDescription() {
        // Id "7" with value "X" appends "Too many elements in segment. Specifically 7 with value
        // |X|".
        return super.getDescription() +
                "Too many elements in segment. Specifically " +
                getElementId() + " with value |" + getElementValue() + "|";
    }

    @Override
    public String getCode() {
        // Syntax errors
        return "3"; // data element too much data
    }

    @Override
    public String getValue() {
        return "16"; // data element unspecified syntax errors.
    }
}

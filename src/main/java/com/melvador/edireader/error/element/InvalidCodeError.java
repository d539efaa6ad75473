/*
 * Element error for a value that is not in the element's set of valid codes. The constructor
 * records the value, the dashed element id and the reference, and getDescription builds the
 * message from them.
 */
package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

public final class InvalidCodeError extends ElementError {

    public InvalidCodeError(final String elementId, final String name, final int position, final int transactionNumber, final int functionalGroupNumber, final String groupName, final String reference, final String value) {
        // The base receives a null group name and a null description; getDescription builds the
        // text on each call instead.
        super(ErrorType.CODE_VALUE, name, position, transactionNumber, functionalGroupNumber, null, null);
        setValue(value);
        setElementId(elementId);
        setReference(reference);
        setValue(value);
    }

    @Override
    public String getDescription() {
        return super.getDescription() + "Data element " + getElementId() + " with value |" + getElementValue()
                + "| is not in the set of valid codes";
    }

    @Override
    public String getCode() {
        return "7"; // Code value not in set of valid codes
    }

    @Override
    public String getValue() {
        return "12"; // invalid
    }
}

/*
 * Element error for a value outside its allowed length range. The message is built once in the
 * constructor, and the tooLong flag chooses between the too-long and too-short code and value
 * pairs.
 */
package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

public final class LengthError extends ElementError {

    private final boolean tooLong;

    public LengthError(final String elementId, final String name, final int position, final int transactionNumber, final int functionalGroupNumber, final String groupName, final String value, final int minLength, final int maxLength, final boolean tooLong) {
        // Element "2" with value "ABCDEF", min 1, max 4 and tooLong true reads "Data element 2
        // with value |ABCDEF| is too long. Valid length range: 1..4", and gives code 5 with value
        // 39.
        super(ErrorType.LENGTH, name, position, transactionNumber, functionalGroupNumber, null,
                "Data element " + elementId + " with value |" + value + "| is too " + (tooLong ? "long" : "short") + ". "
                        + "Valid length range: " + minLength + ".." + maxLength);
        this.tooLong = tooLong;
        setElementId(elementId);
        setValue(value);
    }

    @Override
    public String getCode() {
        // Syntax errors
        return tooLong ? "5" // data element too long
                : "4"; // data element too short
    }

    @Override
    public String getValue() {
        return tooLong ? "39" // length greater than maximum defined
                : "40"; // length less than minimum defined
    }
}

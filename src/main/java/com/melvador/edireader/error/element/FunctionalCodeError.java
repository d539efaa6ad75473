/*
 * Element error for a GS-01 functional code that does not match the ST-01 transaction type. It
 * keeps the expected code and the transaction type, and stores the code actually found as the
 * element value. The numeric location fields are zero, so the reference string locates the
 * problem. It reports code 7 with value 12.
 */
package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

/**
 * Response to a functional code incompatible with a transaction set type.
 */
public final class FunctionalCodeError extends ElementError {

    private final String expectedCode;
    private final String transactionType;

    public FunctionalCodeError(final String elementId, final String name, final String reference, final String transactionType, final String expectedCode, final String value) {
        super(ErrorType.CODE_VALUE, name, 0, 0, 0, null, null);
        this.expectedCode = expectedCode;
        this.transactionType = transactionType;
        setValue(value);
        setElementId(elementId);
        setReference(reference);
    }

    @Override
    public String getDescription() {
        // With transaction type "850", expected code "PO" and value "IN", this appends "For ST-01
        // transaction type 850, the GS-01 type code should be PO instead of IN."
        return super.getDescription() + String.format("For ST-01 transaction type %s, the GS-01 type code should be %s instead of %s.",
                transactionType, expectedCode, getElementValue());
    }

    @Override
    public String getCode() {
        // Code value not in set of valid codes.
        return "7";
    }

    @Override
    public String getValue() {
        // Invalid.
        return "12";
    }
}

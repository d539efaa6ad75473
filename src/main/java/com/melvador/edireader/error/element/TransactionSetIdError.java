package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

/**
 * Missing or invalid ST-01 value.
 */
public final class TransactionSetIdError extends ElementError {

    private final String transactionSetId;

    public TransactionSetIdError(
            final String elementId,
            final String name,
            final String reference, final String value) {
        // Positions are always 0; the error is located by its element ID and reference.
        super(ErrorType.CODE_VALUE, name, 0, 0, 0, null, null);
        // The value goes to its own field, not setValue, so getElementValue returns null for this error;
        // only the description shows it.
        this.transactionSetId = value;
        setElementId(elementId);
        setReference(reference);
    }

    @Override
    public String getDescription() {
        return super.getDescription()
                + String.format("ST-01 value %s is not a valid transaction set id.",
                transactionSetId);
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

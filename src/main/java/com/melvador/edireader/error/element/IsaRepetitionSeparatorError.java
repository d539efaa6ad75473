package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

/**
 * ISA-11 value missing or not the proper repetition separator.
 */
public final class IsaRepetitionSeparatorError extends ElementError {

    private final String repetitionSeparator;

    public IsaRepetitionSeparatorError(
            final String elementId,
            final String name,
            final String reference, final String value) {
        // The category is DATA_TYPE, while the code reported is "7".
        super(ErrorType.DATA_TYPE, name, 0, 0, 0, null, null);
        // Kept in its own field rather than through setValue, so getElementValue stays null.
        this.repetitionSeparator = value;
        setElementId(elementId);
        setReference(reference);
    }

    @Override
    public String getDescription() {
        // Pipes bound the value so an empty or blank separator is still visible.
        return super.getDescription()
                + String.format("ISA-11 value |%s| is invalid.",
                repetitionSeparator);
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

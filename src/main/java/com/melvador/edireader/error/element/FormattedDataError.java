package com.melvador.edireader.error.element;

/**
 * This type of error occurs when the segment is syntactically well formed,
 * and has the correct number of elements (all of them being non-null or null),
 * and also no problem with length nor with data type, but does not meet the
 * requirements of the Format attribute of the element.
 */
public final class FormattedDataError extends DataTypeError {

    /**
     * May be null; then the description is the plain data-type text with no format suffix.
     */
    private final String format;

    public FormattedDataError(
            final String elementId,
            final String name,
            final int position,
            final int transactionNumber,
            final int functionalGroupNumber,
            final String groupName,
            final String value,
            final String dataType,
            final String format
    ) {
        super(elementId, name, position, transactionNumber, functionalGroupNumber, null, value, dataType);
        this.format = format;
    }

    @Override
    public String getDescription() {
        if (format == null) {
            return super.getDescription();
        }
        // The format follows the data-type text, as in "... is invalid for data type DT with
        // format F".
        return super.getDescription() + " with format " + format;
    }

    /**
     * The code "6" comes from DataTypeError, whose getCode is final; only the value can be
     * overridden here.
     */
    @Override
    public String getValue() {
        return "37"; // data element contains an invalid character or character set.
    }
}

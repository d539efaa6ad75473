/*
 * Element error for a value that does not fit its declared data type. The constructor records the
 * offending value, the data type and the dashed element id, and getDescription builds the message
 * from them on demand, after the base description.
 */
package com.melvador.edireader.error.element;

import com.melvador.edireader.model.error.ErrorType;

public class DataTypeError extends ElementError {

    private final String dataType;

    public DataTypeError(
            final String elementId,
            final String name,
            final int position,
            final int transactionNumber,
            final int functionalGroupNumber,
            final String groupName,
            final String value,
            final String dataType
    ) {
        super(ErrorType.DATA_TYPE, name, position, transactionNumber, functionalGroupNumber, groupName, null);
        setValue(value);
        this.dataType = dataType;
        setElementId(elementId);
        setValue(value);
    }

    @Override
    public String getDescription() {
        // With element id "3", value "AB" and data type "N0", this appends "Data element 3 with
        // value |AB| is invalid for data type N0".
        return super.getDescription() + "Data element " + getElementId() + " with value |" + getElementValue()
                + "| is invalid for data type " + dataType;
    }

    /**
     * Final, so subclasses such as FormattedDataError keep code 6 and can change only the value
     * and the description.
     */
    @Override
    public final String getCode() {
        return "6"; // data element invalid
    }

    @Override
    public String getValue() {
        return "37"; // data element contains an invalid character or character set.
    }
}

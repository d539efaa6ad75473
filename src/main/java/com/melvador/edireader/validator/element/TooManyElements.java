package com.melvador.edireader.validator.element;

public class TooManyElements extends ElementLevelComplianceError {

    /**
     * elementName identifies the first element past the segment's defined count, and invalidValue
     * holds its content.
     */
    public TooManyElements(String elementName, String segment,
                           int segmentPosition, int transactionPosition,
                           int functionalGroupPosition,
                           String group, String invalidValue) {
        super(segment, segmentPosition,
                transactionPosition, functionalGroupPosition, group, null);
        setInvalidValue(invalidValue);
        setElementName(elementName);
    }

    /**
     * Pipes keep empty or blank-padded surplus values visible.
     */
    public String getMessage() {
        return super.getMessage() + "Too many elements in segment. Specifically "
                + getElementName() + " with value |" + getInvalidValue() + "|";
    }

    /**
     * Determine which 997 error code applies in this situation
     *
     * @return an error code (as per the X12 997 dictionary) for this particular
     * noncompliance situation
     */
    public String get997Code() {
        return "3";
    }

    /**
     * CONTRL 16 pairs with 997 code 3 here.
     */
    @Override
    public String getCONTRLCode() {
        return "16";
    }

}

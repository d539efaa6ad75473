/*
 * Builds the element-level error raised when the GS-01 functional group code does not fit the
 * transaction type named in ST-01, keeping the expected and received codes so the message names
 * both.
 */
package com.melvador.edireader.validator.element;

public class ElementCodeMatch_ST01vsGS01 extends ElementLevelComplianceError {

    private final String expectedValue;
    private final String docType;

    public ElementCodeMatch_ST01vsGS01(String elementName,
                                       String segment,
                                       String elementId,
                                       String docType,
                                       String expectedValue,
                                       String invalidValue) {
        // The positions are all 0 and the group is null, so this error records no location within
        // the interchange.
        super(segment, 0, 0, 0, null, null);
        this.expectedValue = expectedValue;
        this.docType = docType;
        setInvalidValue(invalidValue);

        // setElementName also parses the hyphenated name into element and sub-element positions.
        setElementName(elementName);
        setDictionaryId(elementId);
    }

    @Override
    public String getMessage() {
        return super.getMessage() + String.format("For ST-01 transaction type %s, the GS-01 type code should be %s instead of %s.", docType, expectedValue, getInvalidValue());
    }

    /**
     * Determine which 997 error code applies in this situation
     *
     * @return an error code (as per the X12 997 dictionary) for this particular
     * noncompliance situation
     */
    public String get997Code() {
        return "7";
    }

    @Override
    public String getCONTRLCode() {
        return "12";
    }
}

package com.melvador.edireader.validator.element;

/**
 * Reports an unacceptable ST11 value.
 */
public class Invalid_ST11 extends ElementLevelComplianceError {

    private final String actualValue;

    public Invalid_ST11(String elementName,
                        String segment,
                        String elementId,
                        String actualValue) {
        // Positions are 0 and the group is null. The value is kept in actualValue, so
        // getInvalidValue returns null.
        super(segment, 0, 0, 0, null, null);
        this.actualValue = actualValue;

        setElementName(elementName);
        setDictionaryId(elementId);
    }

    @Override
    public String getMessage() {
        // Pipes keep an empty or blank-padded value visible.
        return super.getMessage() + String.format("ST-11 value |%s| is invalid.", actualValue);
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

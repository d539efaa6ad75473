package com.melvador.edireader.validator.element;

/**
 * 997 error code 7.
 * The data element does not contain a code listed in the standards.
 */
public class ElementCodeMatch extends ElementLevelComplianceError {

    public ElementCodeMatch(String elementName,
                            String segment, int segmentPosition,
                            int transactionPosition,
                            int functionalGroupPosition,
                            String group,
                            String elementId,
                            String invalidValue) {
        // No message is fixed here, because getMessage builds the text when it is called.
        super(segment, segmentPosition, transactionPosition,
                functionalGroupPosition, group, null);
        setInvalidValue(invalidValue);

        setElementName(elementName);
        setDictionaryId(elementId);
        setInvalidValue(invalidValue);
    }

    /**
     * The value is wrapped in pipes so that an empty value or surrounding spaces stay visible. An
     * invalid value that was never set prints as |null|.
     */
    public String getMessage() {
        return super.getMessage() + "Data element " + getElementName() +
                " with value |" + getInvalidValue() + "| is not in the set of valid codes";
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

    /**
     * CONTRL code 12 goes with 997 code 7 for code-list mismatches.
     */
    @Override
    public String getCONTRLCode() {
        return "12";
    }
}

package com.melvador.edireader.validator.element;

/**
 * 997 error code 6.
 * Invalid data type. But, the item does contain some data.
 */
public class ElementValueInvalid extends ElementLevelComplianceError {

    private final String dataType;

    /**
     * @param elementName   the name of the element for which the value is invalid
     * @param segmentName   the segment name in which the element occurs
     * @param segmentPosition
     *                      the absolute position of the offending segment within
     *                      the entire interchange, counting all segments including
     *                      ISA, GS, and ST
     * @param transactionPosition
     *                      the position of the offending segment within its
     *                      transaction segment set (ST - SE segments)
     * @param functionalGroupPosition
     *                      the position of the offending segment within its
     *                      functional group (GS segment)
     * @param groupName     the name of the group in which this occurred
     * @param invalidValue  the value of the invalid element value
     * @param dataType      an abbreviation for the data type of the element
     */
    public ElementValueInvalid(String elementName, String segmentName,
                               int segmentPosition, int transactionPosition,
                               int functionalGroupPosition, String groupName,
                               String invalidValue, String dataType) {
        // The message is passed as null here, because getMessage assembles it when called.
        super(segmentName, segmentPosition, transactionPosition,
                functionalGroupPosition, groupName, null);
        setInvalidValue(invalidValue);
        // dataType is stored only for the message text and does not affect either error code.
        this.dataType = dataType;

        setElementName(elementName);
        setInvalidValue(invalidValue);
    }

    /**
     * Pipes around the value keep empty or blank-padded values visible, e.g. "Data element DTP03
     * with value |2023AB| is invalid for data type DT".
     */
    @Override
    public String getMessage() {
        return super.getMessage() + "Data element " + getElementName() +
                " with value |" + getInvalidValue() + "| is invalid for data type " + dataType;
    }

    /**
     * Builds the same wording as getMessage but without the base message prefix.
     */
    protected String createMessage(String elementName, String invalidValue, String dataType) {
        return "Data element " + elementName +
                " with value |" + invalidValue + "| is invalid for data type " + dataType;
    }

    /**
     * Determine which 997 error code applies in this situation
     *
     * @return an error code (as per the X12 997 dictionary) for this particular
     * noncompliance situation
     */
    public String get997Code() {
        return "6";
    }

    /**
     * CONTRL 37 pairs with 997 code 6.
     */
    @Override
    public String getCONTRLCode() {
        return "37";
    }
}

package com.melvador.edireader.validator.element;

/**
 * 997 error code 4 or 5.
 * The length of the data element, as specified in the segment definitions
 * for the particular transaction, has been violated.
 */
public class ElementValueLength extends ElementLevelComplianceError {

    /**
     * Chooses between the two codes for each acknowledgment type.
     */
    private final boolean tooLong;

    /**
     * @param elementName       the name of the element for which the value is invalid
     * @param segmentName       the segment name in which the element occurs
     * @param segmentPosition
     *                          the absolute position of the offending segment within
     *                          the entire interchange, counting all segments including
     *                          ISA, GS, and ST
     * @param transactionPosition
     *                          the position of the offending segment within its
     *                          transaction segment set (ST - SE segments)
     * @param functionalGroupPosition
     *                          the position of the offending segment within its
     *                          functional group (GS segment)
     * @param groupName         the name of the group in which this occurred
     * @param invalidValue      the value of the invalid element value
     * @param expectedLowerBound the minimum valid length
     * @param expectedUpperBound the maximum valid length
     * @param tooLong           true if the value is too long, false if too short
     */
    public ElementValueLength(String elementName, String segmentName,
                              int segmentPosition, int transactionPosition, int
                                      functionalGroupPosition, String groupName,
                              String invalidValue, int expectedLowerBound,
                              int expectedUpperBound, boolean tooLong) {
        // The bounds appear only in this message and are not kept as fields. For example, value
        // "ABCDE" with bounds 1 and 3 and tooLong set gives "... with value |ABCDE| is too long.
        // Valid length range: 1..3".
        super(segmentName, segmentPosition, transactionPosition,
                functionalGroupPosition, groupName,
                "Data element " + elementName + " with value |" + invalidValue +
                        "| is too " + (tooLong ? "long" : "short") +
                        ". Valid length range: " +
                        expectedLowerBound + ".." + expectedUpperBound);
        this.tooLong = tooLong;

        // The name is set after super() so that the element and sub-element positions are derived
        // from it.
        setElementName(elementName);
        setInvalidValue(invalidValue);
    }

    /**
     * Determine which 997 error code applies in this situation
     *
     * @return an error code (as per the X12 997 dictionary) for this particular
     * noncompliance situation
     */
    public String get997Code() {
        // 997 code 5 means too long and 4 means too short. This mapping must stay in step with
        // getCONTRLCode.
        return tooLong ? "5" : "4";
    }

    @Override
    public String getCONTRLCode() {
        // CONTRL 39 means too long and 40 means too short.
        return tooLong ? "39" : "40";
    }
}

package com.melvador.edireader.validator.element;

/**
 * A data-type error that can also name the expected format. It keeps the 997 code 6 inherited from
 * ElementValueInvalid.
 */
public class ElementValueFormat extends ElementValueInvalid {

    private final String format;

    /**
     * @param elementName   the name of the element for which the value is invalid
     * @param segment       the segment name in which the element occurs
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
     * @param group         the name of the group in which this occurred
     * @param invalidValue  the value of the invalid element value
     * @param dataType      an abbreviation for the data type of the element
     * @param format        the expected format, or null if none
     */
    public ElementValueFormat(String elementName, String segment,
                              int segmentPosition, int transactionPosition, int functionalGroupPosition,
                              String group, String invalidValue, String dataType, String format) {
        super(elementName, segment, segmentPosition,
                transactionPosition, functionalGroupPosition, group, invalidValue, dataType);
        this.format = format;
    }

    /**
     * With a null format the parent's message is returned unchanged. Otherwise " with format X" is
     * appended, e.g. "... is invalid for data type DT with format CCYYMMDD".
     */
    @Override
    public String getMessage() {
        return format == null ? super.getMessage() : super.getMessage() + " with format " + format;
    }

    /**
     * Uses the same CONTRL code as the parent.
     */
    @Override
    public String getCONTRLCode() {
        return "37";
    }
}

/*
 * Reports a data element that must be empty but holds data; the message is built once in the
 * constructor, and the 997 and CONTRL codes are constants.
 */
package com.melvador.edireader.validator.element;

/**
 * 997 error code 1.
 * A data element marked as not used contains data.
 */
public class NotUsedElement extends ElementLevelComplianceError {

    public NotUsedElement(String elementName,
                          int segmentPosition, int transactionPosition,
                          int functionalGroupPosition,
                          String segment, String group) {
        super(segment, segmentPosition,
                transactionPosition, functionalGroupPosition, group,
                "Not used data element " + elementName + " contains data.");
        setElementName(elementName);
    }

    /**
     * Uses the same 997 code 1 and CONTRL code 13 as the missing-element errors.
     */
    @Override
    public String get997Code() {
        return "1";
    }

    @Override
    public String getCONTRLCode() {
        return "13";
    }

}

/*
 * Reports a mandatory data element that is absent; the message is set in the constructor, so
 * getMessage is not overridden, and the positions come from the caller.
 */
package com.melvador.edireader.validator.element;

/**
 * 997 error code 1.
 */
public class RequiredElement extends ElementLevelComplianceError {

    public RequiredElement(String elementName,
                           int segmentPosition, int transactionPosition,
                           int functionalGroupPosition,
                           String segment, String group) {
        super(segment, segmentPosition,
                transactionPosition, functionalGroupPosition, group,
                "Required data element " + elementName + " is missing.");
        // A name with fewer than two hyphens leaves the sub-element position at 0.
        setElementName(elementName);
    }

    @Override
    public String get997Code() {
        return "1";
    }

    @Override
    public String getCONTRLCode() {
        return "13";
    }

}

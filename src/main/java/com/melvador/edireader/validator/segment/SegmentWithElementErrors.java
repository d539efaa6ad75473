/*
 * Lifts an element-level error to the segment that holds it. The constructor copies the segment
 * name, the segment, transaction and functional group positions, and the group from the element
 * error, and adds a fixed message.
 */
package com.melvador.edireader.validator.segment;

import com.melvador.edireader.validator.element.ElementLevelComplianceError;

/**
 * 997 error code 8: the segment holding an element in error, at that element's position.
 */
public class SegmentWithElementErrors extends SegmentLevelComplianceError {

    public SegmentWithElementErrors(ElementLevelComplianceError elementError) {
        super(elementError.getSegmentName(), elementError.getSegmentPosition(),
                elementError.getTransactionPosition(), elementError.getFunctionalGroupPosition(),
                elementError.getGroup(), "Segment has data element errors");
    }

    @Override
    public String get997Code() {
        return "8";
    }

    @Override
    public String getCONTRLCode() {
        // Returned as text for a CONTRL acknowledgment, alongside the 997 code "8".
        return "12";
    }
}

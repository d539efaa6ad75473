/*
 * Lists the specific validation errors, each holding a short code, a description and the
 * ErrorCategory it rolls up to, so a reported error can be grouped by category. Element-value
 * errors cover length, code lists and data type. Segment errors cover missing, unexpected, unused
 * or rule-violating elements and unknown segment types. Loop errors cover missing, misplaced or
 * over-repeated segments and loops.
 */
package com.melvador.edireader.model.error;

/**
 * Error types are detailed errors occurring at a particular location in an
 * EDI document
 */
public enum ErrorType {
    LENGTH("Length", "Too short or too long", ErrorCategory.ELEMENT_VALUE),
    CODE_VALUE("CodeValue", "Not in list of valid codes", ErrorCategory.ELEMENT_VALUE),
    DATA_TYPE("DataType", "Invalid for the data type", ErrorCategory.ELEMENT_VALUE),
    REQUIRED_ELEMENT("RequiredElement", "Missing required element", ErrorCategory.SEGMENT),
    CONDITIONAL_RULE("Conditional", "Violation of an inter-element rule", ErrorCategory.SEGMENT),
    UNKNOWN_SEGMENT("UnknownSegment", "Unknown segment type", ErrorCategory.SEGMENT),
    UNEXPECTED_ELEMENT("UnexpectedElement", "Too many elements", ErrorCategory.SEGMENT),
    NOT_USED("NotUsed", "Presence of an element designated Not Used", ErrorCategory.SEGMENT),
    REQUIRED_LOOP("RequiredLoop", "Missing required loop", ErrorCategory.LOOP),
    /**
     * REQUIRED_SEGMENT is filed under LOOP, not SEGMENT, alongside the loop and repetition errors.
     */
    REQUIRED_SEGMENT("RequiredSegment", "Missing required segment", ErrorCategory.LOOP),
    UNEXPECTED_SEGMENT("UnexpectedSegment", "Segment not allowed in this position", ErrorCategory.LOOP),
    SEGMENT_REPETITIONS("SegmentRepetitions", "Too many repetitions of a segment", ErrorCategory.LOOP),
    LOOP_REPETITIONS("LoopRepetitions", "Too many repetitions of a loop", ErrorCategory.LOOP),
    SYNTAX("Syntax", "EDI syntax or structure", ErrorCategory.SYNTAX_CATEGORY);

    private final String description;
    private final String code;
    private final ErrorCategory category;

    ErrorType(String code, String description, ErrorCategory category) {
        this.code = code;
        this.description = description;
        this.category = category;
    }
}

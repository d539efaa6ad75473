/*
 * Names the four groups that ErrorType constants fall into, each carrying a short code string and
 * a readable description set through the constructor.
 */
package com.melvador.edireader.model.error;

/**
 * Broad categories into which error types are grouped.
 */
public enum ErrorCategory {
    ELEMENT_VALUE("ElementValue", "Invalid value for element or sub-element"),
    SEGMENT("Segment", "Invalid segment"),
    LOOP("Loop", "Invalid segment loop/loop"),
    SYNTAX_CATEGORY("Syntax", "EDI structure and syntax");

    private final String code;
    private final String description;

    ErrorCategory(String code, String description) {
        this.code = code;
        this.description = description;
    }
}

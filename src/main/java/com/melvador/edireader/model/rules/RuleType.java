/*
 * Maps each rule type to the one-letter code that toSpec writes first; parse matches the same
 * letters separately.
 */
package com.melvador.edireader.model.rules;

/**
 * Condition rule type codes
 */
public enum RuleType {
    PAIRED_OR_MULTIPLE("P"),
    REQUIRED("R"),
    EXCLUSION("E"),
    CONDITIONAL("C"),
    LIST_CONDITIONAL("L");

    private final String code;

    RuleType(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}

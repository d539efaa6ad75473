package com.melvador.edireader.validator;

import java.util.List;

/**
 * Possible conjunction of rules that
 * may be applied using conditional logic.
 */
public class ConditionalRule {
    /**
     * Each inner list is one rule given as strings; the list is kept as passed.
     */
    private final List<List<String>> rules;

    public ConditionalRule(List<List<String>> rules) {
        this.rules = rules;
    }

    public List<List<String>> getRules() {
        return rules;
    }
}

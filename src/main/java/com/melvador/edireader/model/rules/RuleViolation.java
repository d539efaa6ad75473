package com.melvador.edireader.model.rules;

/**
 * The result of a condition rule that does not hold: its message, the element it cites and the
 * level of that element (0 for an element of the segment, above 0 for a sub-element).
 */
public final class RuleViolation {
    private final String message;
    private final int position;
    private final int level;

    public RuleViolation(String message, int position, int level) {
        this.message = message;
        this.position = position;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return the number of the element the violation cites
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return the level of the cited element
     */
    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return message;
    }
}

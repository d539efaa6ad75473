package com.melvador.ediwriter.script;

/**
 * Represents the general form of a replacement pattern as it appears in
 * marked up plain EDI text (X12, EDIFACT, etc.).
 * <p>
 * The original marked up text may contain bracketed patterns of
 * the form {... } to mark a location in plain EDI text where content
 * may be substituted.
 */
public class ReplacementPattern {
    private final String pattern;

    /**
     * Keeps only the text between the braces, so {date} is held as date. Any value that isPattern
     * rejects, including null, throws here.
     */
    public ReplacementPattern(String pattern) {
        if (!isPattern(pattern))
            throw new RuntimeException("EDI Markup pattern must start with { and end with }");
        this.pattern = pattern.substring(1, pattern.length() - 1);
    }

    public static boolean isPattern(String pattern) {
        return pattern != null && pattern.startsWith("{") && pattern.endsWith("}");
    }

    public boolean isValid(String value) {
        return true;
    }

    public String getPattern() {
        return pattern;
    }
}

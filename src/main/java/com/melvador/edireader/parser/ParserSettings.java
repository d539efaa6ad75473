package com.melvador.edireader.parser;

/**
 * The delimiters with which a parser writes the segments it reads.
 */
public class ParserSettings {
    private final String segmentDelimiter;
    private final String elementDelimiter;

    public ParserSettings(String segmentDelimiter, String elementDelimiter) {
        this.segmentDelimiter = segmentDelimiter;
        this.elementDelimiter = elementDelimiter;
    }

    /**
     * @return the text written after each segment
     */
    public String getSegmentDelimiter() {
        return segmentDelimiter;
    }

    /**
     * @return the text written before each element
     */
    public String getElementDelimiter() {
        return elementDelimiter;
    }
}

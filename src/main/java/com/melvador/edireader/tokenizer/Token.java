package com.melvador.edireader.tokenizer;

/**
 * One lexical piece of EDI: the start or end of a segment, or one value of an element.
 * A composite element gives one SUB_ELEMENT (or SUB_EMPTY) token per component; a repeated
 * element gives the tokens of each occurrence, numbered by getOccurrence().
 */
public class Token {

    public enum TokenType {
        SEGMENT_START, SEGMENT_END, SIMPLE, EMPTY, SUB_ELEMENT, SUB_EMPTY, END_OF_DATA
    }

    private final TokenType type;
    private final String value;
    private final String segmentType;
    private final int index;
    private final int subIndex;
    private final int occurrence;

    public Token(TokenType type, String value, String segmentType, int index, int subIndex, int occurrence) {
        this.type = type;
        this.value = value;
        this.segmentType = segmentType;
        this.index = index;
        this.subIndex = subIndex;
        this.occurrence = occurrence;
    }

    public TokenType getType() {
        return type;
    }

    /**
     * @return the value, without release characters; the segment tag for SEGMENT_START
     */
    public String getValue() {
        return value;
    }

    /**
     * @return tag of the segment this token belongs to
     */
    public String getSegmentType() {
        return segmentType;
    }

    /**
     * @return 1-based position of the element in its segment, 0 for SEGMENT_START and SEGMENT_END
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return 1-based position of the component within a composite element, 0 for a simple element
     */
    public int getSubIndex() {
        return subIndex;
    }

    /**
     * @return 0 for the first occurrence of an element, 1 for its first repetition, and so on
     */
    public int getOccurrence() {
        return occurrence;
    }

    public boolean isEmpty() {
        return type == TokenType.EMPTY || type == TokenType.SUB_EMPTY;
    }

    public boolean isSubElement() {
        return type == TokenType.SUB_ELEMENT || type == TokenType.SUB_EMPTY;
    }

    @Override
    public String toString() {
        return type + (value == null ? "" : " " + value);
    }
}

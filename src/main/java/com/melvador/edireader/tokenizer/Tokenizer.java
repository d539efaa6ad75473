package com.melvador.edireader.tokenizer;

import com.melvador.edireader.EDISyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Splits a stream of EDI characters into tokens, using the delimiters it is given. Characters
 * read from the stream beyond the point reached are available through getBuffered(), so that
 * the next interchange of the same stream can be read by another Tokenizer.
 * <p>
 * The ISA and UNA segments, which carry the delimiters themselves, are split into elements only:
 * no composites or repetitions.
 */
public class Tokenizer {
    private final Reader reader;
    private char[] buffer = new char[4096];
    private int position;
    private int limit;
    private boolean endOfInput;

    private char delimiter = '*';
    private char subDelimiter = ':';
    private char subSubDelimiter;
    private char terminator = '~';
    private int repetitionSeparator = -1;
    private int release = -1;

    private final Deque<Token> pending = new ArrayDeque<>();
    private boolean inSegment;
    private String segmentType;
    private int elementInSegmentCount;
    private int segmentCount;

    /**
     * @param reader  source of characters
     * @param preview characters already taken from the reader, to be read before it (may be null)
     */
    public Tokenizer(Reader reader, char[] preview) {
        this.reader = reader;
        if (preview != null && preview.length > 0) {
            if (preview.length > buffer.length) buffer = new char[preview.length];
            System.arraycopy(preview, 0, buffer, 0, preview.length);
            limit = preview.length;
        }
    }

    /**
     * @return the next token; END_OF_DATA when the input is exhausted
     */
    public Token nextToken() throws EDISyntaxException {
        if (!pending.isEmpty()) return pending.poll();

        if (!inSegment) {
            int c;
            while ((c = read()) >= 0 && (Character.isWhitespace(c) || c == '\uFEFF')) ;
            if (c < 0) return new Token(Token.TokenType.END_OF_DATA, null, null, 0, 0, 0);

            StringBuilder tag = new StringBuilder();
            while (c >= 0 && c != delimiter && c != subDelimiter && c != terminator) {
                if (!Character.isWhitespace(c)) tag.append((char) c);
                c = read();
            }
            segmentType = tag.toString();
            segmentCount++;
            elementInSegmentCount = 0;
            inSegment = true;
            if (c < 0 || c == terminator) endSegment();
            return new Token(Token.TokenType.SEGMENT_START, segmentType, segmentType, 0, 0, 0);
        }

        readElement();
        return pending.poll();
    }

    /**
     * Reads one element (all its occurrences and components) into the pending tokens.
     */
    private void readElement() throws EDISyntaxException {
        elementInSegmentCount++;
        boolean split = !"ISA".equals(segmentType) && !"UNA".equals(segmentType);
        List<List<String>> occurrences = new ArrayList<>();
        List<String> components = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int c;
        while (true) {
            c = read();
            if (c < 0 || c == delimiter || c == terminator) break;
            if (c == release) {
                int next = read();
                if (next < 0) break;
                sb.append((char) next);
            } else if (split && c == subDelimiter) {
                components.add(sb.toString());
                sb.setLength(0);
            } else if (split && repetitionSeparator > 0 && c == repetitionSeparator) {
                components.add(sb.toString());
                sb.setLength(0);
                occurrences.add(components);
                components = new ArrayList<>();
            } else {
                sb.append((char) c);
            }
        }
        components.add(sb.toString());
        occurrences.add(components);

        for (int occurrence = 0; occurrence < occurrences.size(); occurrence++) {
            List<String> parts = occurrences.get(occurrence);
            if (parts.size() == 1) {
                String value = parts.get(0);
                Token.TokenType type = value.isEmpty() ? Token.TokenType.EMPTY : Token.TokenType.SIMPLE;
                pending.add(new Token(type, value, segmentType, elementInSegmentCount, 0, occurrence));
            } else {
                for (int i = 0; i < parts.size(); i++) {
                    String value = parts.get(i);
                    Token.TokenType type = value.isEmpty() ? Token.TokenType.SUB_EMPTY : Token.TokenType.SUB_ELEMENT;
                    pending.add(new Token(type, value, segmentType, elementInSegmentCount, i + 1, occurrence));
                }
            }
        }
        if (c != delimiter) endSegment();
    }

    private void endSegment() {
        pending.add(new Token(Token.TokenType.SEGMENT_END, null, segmentType, 0, 0, 0));
        inSegment = false;
    }

    /**
     * Passes over the rest of the current segment, including its end.
     */
    public void skipSegment() throws EDISyntaxException {
        if (!inSegment && pending.isEmpty()) return;
        Token token;
        do {
            token = nextToken();
        } while (token.getType() != Token.TokenType.SEGMENT_END && token.getType() != Token.TokenType.END_OF_DATA);
    }

    /**
     * Reads the next element as a list of its component values (one value for a simple element,
     * none for an empty one). Only the first occurrence of a repeated element is returned.
     *
     * @param returnNullAtSegmentEnd when the segment has no more elements, return null rather than an empty list
     */
    public List<String> nextCompositeElement(boolean returnNullAtSegmentEnd) throws EDISyntaxException {
        Token token = nextToken();
        List<String> list = new ArrayList<>();
        switch (token.getType()) {
            case SEGMENT_END:
            case END_OF_DATA:
                return returnNullAtSegmentEnd ? null : list;
            case SEGMENT_START:
                throw new EDISyntaxException("Element expected, found start of segment " + token.getValue(), this);
            case EMPTY:
                break;
            default:
                list.add(token.getValue());
        }
        while (!pending.isEmpty() && pending.peek().getIndex() == token.getIndex() && pending.peek().getType() != Token.TokenType.SEGMENT_END) {
            Token part = pending.poll();
            if (part.getOccurrence() == 0) list.add(part.getValue());
        }
        return list;
    }

    /**
     * Skips the next element.
     */
    public List<String> nextCompositeElement() throws EDISyntaxException {
        return nextCompositeElement(false);
    }

    /**
     * Reads the next element as one value; for a composite, its first component.
     *
     * @param returnNullIfEmpty      return null rather than "" for an empty element
     * @param returnNullAtSegmentEnd return null rather than "" when the segment has no more elements
     */
    public String nextSimpleValue(boolean returnNullIfEmpty, boolean returnNullAtSegmentEnd) throws EDISyntaxException {
        List<String> list = nextCompositeElement(true);
        if (list == null) return returnNullAtSegmentEnd ? null : "";
        if (list.isEmpty() || list.get(0).isEmpty()) return returnNullIfEmpty ? null : "";
        return list.get(0);
    }

    /**
     * @return the characters read from the stream but not yet tokenized, or null if there are none
     */
    public char[] getBuffered() {
        if (position >= limit) return null;
        char[] result = new char[limit - position];
        System.arraycopy(buffer, position, result, 0, result.length);
        return result;
    }

    private int read() throws EDISyntaxException {
        if (position >= limit) {
            if (endOfInput || reader == null) return -1;
            try {
                int n;
                do {
                    n = reader.read(buffer, 0, buffer.length);
                } while (n == 0);
                if (n < 0) {
                    endOfInput = true;
                    return -1;
                }
                position = 0;
                limit = n;
            } catch (IOException e) {
                throw new EDISyntaxException("Unable to read EDI input: " + e.getMessage(), this);
            }
        }
        return buffer[position++];
    }

    /**
     * @return number of segments begun so far
     */
    public int getSegmentCount() {
        return segmentCount;
    }

    /**
     * @return number of elements read so far in the current segment
     */
    public int getElementInSegmentCount() {
        return elementInSegmentCount;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public char getSubDelimiter() {
        return subDelimiter;
    }

    public void setSubDelimiter(char subDelimiter) {
        this.subDelimiter = subDelimiter;
    }

    public void setSubSubDelimiter(char subSubDelimiter) {
        this.subSubDelimiter = subSubDelimiter;
    }

    public char getTerminator() {
        return terminator;
    }

    public void setTerminator(char terminator) {
        this.terminator = terminator;
    }

    /**
     * @return repetition separator, or a value of 0 or less if there is none
     */
    public int getRepetitionSeparator() {
        return repetitionSeparator;
    }

    public void setRepetitionSeparator(int repetitionSeparator) {
        this.repetitionSeparator = repetitionSeparator;
    }

    public void setRelease(int release) {
        this.release = release;
    }
}

package com.melvador.edireader;

import com.melvador.edireader.tokenizer.Tokenizer;
import org.xml.sax.SAXException;

/**
 * A violation of EDI syntax found while reading. When the position is known, the message ends
 * with " at segment N, field M".
 */
public class EDISyntaxException extends SAXException {
    private final int errorSegmentNumber;

    public EDISyntaxException(String msg) {
        super(msg);
        errorSegmentNumber = 0;
    }

    public EDISyntaxException(String msg, Tokenizer tokenizer) {
        this(msg, tokenizer.getSegmentCount(), tokenizer.getElementInSegmentCount());
    }

    public EDISyntaxException(String msg, int segmentNumber, int elementNumber) {
        super(msg + " at segment " + segmentNumber + ", field " + elementNumber);
        errorSegmentNumber = segmentNumber;
    }

    /**
     * @return 1-based number of the segment, counted from the start of the interchange, or 0 if unknown
     */
    public int getErrorSegmentNumber() {
        return errorSegmentNumber;
    }
}

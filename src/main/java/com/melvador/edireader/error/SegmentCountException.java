package com.melvador.edireader.error;

import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * SE01 segment count does not match the segments in the transaction (or the EDIFACT counterpart in UNT/UNE/UNZ).
 */
public class SegmentCountException extends RecoverableSyntaxException {
    public SegmentCountException(String msg, Tokenizer tokenizer) {
        super(msg, tokenizer);
    }
}

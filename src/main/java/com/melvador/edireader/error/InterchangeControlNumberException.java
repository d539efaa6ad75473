package com.melvador.edireader.error;

import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * IEA02 control number does not match ISA13 (or the EDIFACT counterpart in UNT/UNE/UNZ).
 */
public class InterchangeControlNumberException extends RecoverableSyntaxException {
    public InterchangeControlNumberException(String msg, Tokenizer tokenizer) {
        super(msg, tokenizer);
    }
}

package com.melvador.edireader.error;

import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * SE02 control number does not match ST02 (or the EDIFACT counterpart in UNT/UNE/UNZ).
 */
public class TransactionControlNumberException extends RecoverableSyntaxException {
    public TransactionControlNumberException(String msg, Tokenizer tokenizer) {
        super(msg, tokenizer);
    }
}

package com.melvador.edireader.error;

import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * GE01 transaction count does not match the transactions in the group (or the EDIFACT counterpart in UNT/UNE/UNZ).
 */
public class TransactionCountException extends RecoverableSyntaxException {
    public TransactionCountException(String msg, Tokenizer tokenizer) {
        super(msg, tokenizer);
    }
}

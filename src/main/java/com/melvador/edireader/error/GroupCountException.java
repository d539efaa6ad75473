package com.melvador.edireader.error;

import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * IEA01 group count does not match the groups in the interchange (or the EDIFACT counterpart in UNT/UNE/UNZ).
 */
public class GroupCountException extends RecoverableSyntaxException {
    public GroupCountException(String msg, Tokenizer tokenizer) {
        super(msg, tokenizer);
    }
}

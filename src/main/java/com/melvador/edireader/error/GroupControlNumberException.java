package com.melvador.edireader.error;

import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * GE02 control number does not match GS06 (or the EDIFACT counterpart in UNT/UNE/UNZ).
 */
public class GroupControlNumberException extends RecoverableSyntaxException {
    public GroupControlNumberException(String msg, Tokenizer tokenizer) {
        super(msg, tokenizer);
    }
}

package com.melvador.edireader.error;

import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.tokenizer.Tokenizer;

/**
 * A syntax error after which reading can go on. It is offered to the reader's syntax exception
 * handler, which decides whether to continue or to have it thrown.
 */
public class RecoverableSyntaxException extends EDISyntaxException {
    public RecoverableSyntaxException(String msg) {
        super(msg);
    }

    public RecoverableSyntaxException(String msg, Tokenizer tokenizer) {
        super(msg, tokenizer);
    }
}

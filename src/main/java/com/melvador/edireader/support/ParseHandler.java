package com.melvador.edireader.support;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.error.RecoverableSyntaxException;

/**
 * Handles the recoverable syntax errors met while EDI text is parsed into a document: the parse
 * goes on past them.
 */
public class ParseHandler implements EDIReader.SyntaxExceptionHandler {

    @Override
    public boolean process(RecoverableSyntaxException e) {
        return true;
    }
}

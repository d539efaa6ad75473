/*
 * Parses EDI text from a Reader. The reader is wrapped in a SAX InputSource, and the two delimiter
 * strings go into ParserSettings. parse hands both, with the transaction mode, to a new
 * ParserFactory. The mode starts as ParserConstants.TRANSACTION, and setTransactionMode only
 * affects later parse calls.
 */
package com.melvador.edireader.parser;

import com.melvador.edireader.parser.ParserSettings;
import com.melvador.edireader.parser.ParserFactory;
import com.melvador.edireader.parser.ParserCore;
import com.melvador.edireader.parser.ParserConstants;

import java.io.Reader;

import org.xml.sax.InputSource;

public final class SourceParser {
    private InputSource source;
    private ParserSettings settings;
    private int position;
    private int transactionMode = ParserConstants.TRANSACTION;

    public SourceParser(Reader in, String outSegDelim, String outElemDelim) {
        this.source = new InputSource(in);
        this.settings = new ParserSettings(outSegDelim, outElemDelim);
    }

    public final void parse() {
        ParserCore parser = new ParserFactory(this.settings, this.transactionMode);
        parser.parse(this.source);
    }

    public final ParserSettings getSettings() {
        return this.settings;
    }

    public final void setTransactionMode(int nextMode) {
        this.transactionMode = nextMode;
    }
}

package com.melvador.edireader.parser;

import org.xml.sax.InputSource;

/**
 * Reads EDI and writes its segments to standard output with the delimiters of its settings.
 */
public abstract class ParserCore {
    protected final ParserSettings settings;

    protected ParserCore(ParserSettings settings) {
        this.settings = settings;
    }

    /**
     * @throws IllegalArgumentException if the input is not EDI that can be read
     * @throws java.io.UncheckedIOException if the input cannot be read
     */
    public abstract void parse(InputSource source);
}

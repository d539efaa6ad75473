package com.melvador.edireader.parser;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.tokenizer.Token;
import com.melvador.edireader.tokenizer.Tokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import org.xml.sax.InputSource;

/**
 * A ParserCore that has EDIReaderFactory make a reader for each interchange of the input and
 * writes the segments its tokenizer reads, each element preceded by the element delimiter of the
 * settings and each segment followed by their segment delimiter. Components and repeats keep the
 * delimiters of the input; a UNA is left out.
 */
public class ParserFactory extends ParserCore {
    private final int mode;

    public ParserFactory(ParserSettings settings, int mode) {
        super(settings);
        this.mode = mode;
    }

    @Override
    public void parse(InputSource source) {
        final PrintStream out = System.out;
        try {
            char[] leftover = null;
            EDIReader reader;
            while ((reader = EDIReaderFactory.createEDIReader(source, leftover)) != null) {
                writeInterchange(reader, out);
                leftover = reader.getTokenizer().getBuffered();
            }
        } catch (EDISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.flush();
    }

    /**
     * Writes the segments of one interchange, up to its IEA or UNZ.
     */
    private void writeInterchange(EDIReader reader, PrintStream out) throws EDISyntaxException {
        final Tokenizer tokenizer = reader.getTokenizer();
        String tag = null;
        boolean inTransaction = false;
        boolean writing = false;
        Token token;
        while ((token = tokenizer.nextToken()).getType() != Token.TokenType.END_OF_DATA) {
            switch (token.getType()) {
                case SEGMENT_START -> {
                    tag = token.getValue();
                    if ("ST".equals(tag) || "UNH".equals(tag))
                        inTransaction = true;
                    // UNA gives the delimiters of the input, which the output does not keep.
                    writing = !"UNA".equals(tag) && (mode != ParserConstants.TRANSACTION || inTransaction);
                    if (writing)
                        out.print(tag);
                }
                case SEGMENT_END -> {
                    if (writing)
                        out.print(settings.getSegmentDelimiter());
                    if ("SE".equals(tag) || "UNT".equals(tag))
                        inTransaction = false;
                    if ("IEA".equals(tag) || "UNZ".equals(tag))
                        return;
                }
                default -> {
                    if (!writing)
                        break;
                    if (token.getSubIndex() > 1)
                        out.print(reader.getSubDelimiter());
                    else if (token.getOccurrence() > 0)
                        out.print((char) reader.getRepetitionSeparator());
                    else
                        out.print(settings.getElementDelimiter());
                    out.print(token.getValue());
                }
            }
        }
    }
}

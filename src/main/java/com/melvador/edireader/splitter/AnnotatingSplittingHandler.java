/*
 * Splits EDI input into interchanges and passes each one's SAX events through a look-ahead filter
 * and then an annotating filter, which hands them to the inherited splitting handler. The split
 * loop asks the reader factory for one reader per interchange and stops when the factory returns
 * null. Characters the previous reader's tokenizer had buffered are passed on to the next reader.
 * Once the loop ends, the handler factory is told that the stream is over.
 */
package com.melvador.edireader.splitter;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.util.sax.LookAheadXMLFilter;
import com.melvador.edireader.validator.AnnotatorSaxFilter;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AnnotatingSplittingHandler extends SplittingHandler {
    private final EdiModel ediModel;
    private final boolean isAnnotate;

    public AnnotatingSplittingHandler(HandlerFactory handlerFactory, final EdiModel ediModel, final boolean isAnnotate) {
        super(handlerFactory);
        this.ediModel = ediModel;
        this.isAnnotate = isAnnotate;
    }

    @Override
    public void split(final InputSource ediSource) throws IOException, SAXException {
        EDIReader parser;
        // leftOver is null for the first reader. After each parse it takes the tokenizer's
        // buffered characters, so input read past the end of one interchange is handed to the next
        // reader instead of being lost.
        for (char[] leftOver = null; (parser = EDIReaderFactory.createEDIReader(ediSource, leftOver)) != null; leftOver = parser.getTokenizer().getBuffered()) {
            // The handler returns true for every syntax exception the reader reports.
            parser.setSyntaxExceptionHandler(e -> true);

            if (getPluginControllerFactory() != null) {
                parser.setPluginControllerFactory(getPluginControllerFactory());
            }

            // The chain is parser to look-ahead filter, then look-ahead to annotator, then
            // annotator to this handler. Both directions are wired by hand, because the reader is
            // driven directly rather than through the annotator's parse.
            final LookAheadXMLFilter lookAhead = new LookAheadXMLFilter(parser);

            final AnnotatorSaxFilter annotator = new AnnotatorSaxFilter(ediModel, isAnnotate);

            lookAhead.setContentHandler(annotator);
            annotator.setParent(lookAhead);

            // NOTE XMLFilter.setParent() does not set the
            // lookahead on any incoming XMLFilter, so we
            //  must do it explicitly:

            annotator.setLookAhead(lookAhead);

            // NOW the annotator gets the final output!

            annotator.setContentHandler(this);

            parser.setContentHandler(lookAhead);

            // The same InputSource is parsed on every pass. Each new reader resumes from the
            // leftover characters and the shared underlying stream.
            parser.parse(ediSource);  // it might be EDIParser, but they all implement parse(InputSource)
        }
        // This is reached only if every parse finishes without throwing.
        getHandlerFactory().markEndOfStream();
    }
}

package com.melvador.edireader.transform;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.adapter.FilteredEDIReader;
import com.melvador.edireader.tokenizer.Tokenizer;

import org.xml.sax.ContentHandler;

/**
 * The ContentHandlerRedirector makes the TransactionDispatcher the
 * content handler of the base reader and hands the content handler
 * set by the user, with the reader's tokenizer, to the dispatcher.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class ContentHandlerRedirector extends FilteredEDIReader
{
    private final TransactionDispatcher dispatcher;
    private final Tokenizer tokenizer;

    public ContentHandlerRedirector(EDIReader baseReader, TransactionDispatcher dispatcher)
    {
        // The base reader is wrapped.
        super(baseReader);

        // The reader's events go to the dispatcher, which passes them on.
        baseReader.setContentHandler(dispatcher);

        this.dispatcher = dispatcher;
        // The tokenizer is taken once, here, and passed with every handler set later.
        this.tokenizer = baseReader.getTokenizer();
    }

    @Override
    public final void setContentHandler(ContentHandler handler)
    {
        // The handler is not kept by this filter. The base reader's handler stays the dispatcher,
        // and the dispatcher receives the user's handler.
        dispatcher.initialize(handler, tokenizer);
    }
}

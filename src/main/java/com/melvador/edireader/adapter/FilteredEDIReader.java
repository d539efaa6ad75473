package com.melvador.edireader.adapter;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.tokenizer.Tokenizer;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An EDIReader whose events pass through a HipaaAdapter: it reads with the raw reader, whose
 * content handler is the adapter, and the content handler set here receives the adapter's output.
 */
public class FilteredEDIReader extends EDIReader {

    private final EDIReader raw;
    private final HipaaAdapter adapter;

    public FilteredEDIReader(EDIReader raw, HipaaAdapter adapter) {
        this.raw = raw;
        this.adapter = adapter;
        raw.setContentHandler(adapter);
    }

    /**
     * For a subclass that places its own handling between the raw reader and the content handler,
     * by overriding setContentHandler.
     */
    protected FilteredEDIReader(EDIReader raw) {
        this.raw = raw;
        this.adapter = null;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        super.setContentHandler(handler);
        adapter.setOutputHandler(handler, raw.getTokenizer());
    }

    @Override
    public void parse(InputSource source) throws IOException, SAXException {
        raw.parse(source);
    }

    @Override
    public Tokenizer getTokenizer() {
        return raw.getTokenizer();
    }
}

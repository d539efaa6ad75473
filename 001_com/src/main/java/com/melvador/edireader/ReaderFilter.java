package com.melvador.edireader;

import com.melvador.edireader.tokenizer.Tokenizer;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An EDIReader that reads with a base reader. Its content handler is the base reader's; a
 * subclass may place its own handling between the two by overriding setContentHandler.
 */
public class ReaderFilter extends EDIReader {
    private final EDIReader base;

    public ReaderFilter(EDIReader base) {
        this.base = base;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        base.setContentHandler(handler);
    }

    @Override
    public ContentHandler getContentHandler() {
        return base.getContentHandler();
    }

    @Override
    public void parse(InputSource source) throws IOException, SAXException {
        base.parse(source);
    }

    @Override
    public Tokenizer getTokenizer() {
        return base.getTokenizer();
    }
}

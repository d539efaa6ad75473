package com.melvador.edireader.sax.loop.filter;

import org.xml.sax.SAXException;

/**
 * The XML from the reader does not have the form expected, such as a sub-element whose Sequence
 * is not a number.
 */
public class InvalidSequenceException extends SAXException {
    public InvalidSequenceException(String message) {
        super(message);
    }
}

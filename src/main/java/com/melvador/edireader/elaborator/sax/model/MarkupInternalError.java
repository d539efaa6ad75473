package com.melvador.edireader.elaborator.sax.model;

/**
 * Thrown when the XML events do not have the form an EDIReader gives them.
 */
public class MarkupInternalError extends RuntimeException {

    public MarkupInternalError(String message) {
        super(message);
    }
}

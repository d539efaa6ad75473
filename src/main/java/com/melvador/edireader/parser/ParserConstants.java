package com.melvador.edireader.parser;

/**
 * Modes of a ParserFactory.
 */
public final class ParserConstants {

    /**
     * Passes on the segments of the transactions only, from ST to SE (UNH to UNT for EDIFACT).
     * Any other mode passes on every segment.
     */
    public static final int TRANSACTION = 1;

    private ParserConstants() {
    }
}

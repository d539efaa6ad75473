package com.melvador.edireader.reporting;

import java.io.PrintStream;

/**
 * Writes report lines to a PrintStream; with no stream, reports are dropped.
 */
public class ReportProducerImpl {
    private final PrintStream reportStream;

    public ReportProducerImpl(PrintStream reportStream) {
        this.reportStream = reportStream;
    }

    /**
     * Writes one line: the prefix, then the message and the count.
     */
    protected void report(String prefix, String message, int count) {
        if (reportStream != null)
            reportStream.println(prefix + ": " + message + " " + count);
    }
}

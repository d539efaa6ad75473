package com.melvador.edireader.claims;

import com.melvador.edireader.EDIStandard;
import com.melvador.ediwriter.report.Reporter;
import com.melvador.ediwriter.segment.WriteContext;

import java.io.Writer;

/**
 * Writes segments of an outgoing X12 interchange with the delimiters its ISA declares: '*' between
 * elements, ':' between components (ISA16), '^' between repeats and '~' after each segment,
 * followed by a newline.
 */
public final class SegmentWriter implements WriteContext {

    private final Writer writer;

    public SegmentWriter(Writer writer) {
        this.writer = writer;
    }

    public Writer getWriter() {
        return writer;
    }

    public Reporter getReporter() {
        return null;
    }

    public String encode(String output) {
        return output;
    }

    public char getElementSeparator() {
        return '*';
    }

    public char getLeadingSeparator() {
        return '*';
    }

    public char getComponentSeparator() {
        return ':';
    }

    public int getRepetitionSeparator() {
        return '^';
    }

    public char getSegmentTerminator() {
        return '~';
    }

    public String getLineEnding() {
        return "\n";
    }

    public EDIStandard getStandard() {
        return EDIStandard.ANSI;
    }
}

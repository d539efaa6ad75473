/*
 * Writes each report line followed by the platform line separator and flushes it at once; an
 * IOException is rethrown as an unchecked RuntimeException.
 */
package com.melvador.edireader.validation;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes report lines to a writer.
 */
public final class ReportWriter {
    private static String lineSeparator = System.lineSeparator();

    public static void writeLine(String output, Writer writer) {
        try {
            writer.write(output + lineSeparator);
            writer.flush();
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to write to report");
        }
    }
}

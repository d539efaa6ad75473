/*
 * Writes one report line: log appends the platform line separator, flushes at once and rethrows
 * any IOException as a RuntimeException.
 */
package com.melvador.edireader.validator;

import java.io.IOException;
import java.io.Writer;

public class EdiTransformer {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @SuppressWarnings("unused")
    private static final boolean INDENT = false;

    public static void log(String msg, Writer report) {
        try {
            report.write(msg + LINE_SEPARATOR);
            report.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to write to report");
        }
    }
}

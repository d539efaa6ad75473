package com.melvador.edireader.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generates the current date and time for an interchange header.
 */
public abstract class DateTimeGenerator {

    private DateTimeGenerator() {
    }

    /**
     * The current date as YYMMDD and time as HHMM, joined by the separator, e.g. "240131*1405".
     */
    public static String generate(char separator) {
        Date now = new Date();
        return new SimpleDateFormat("yyMMdd").format(now) + separator + new SimpleDateFormat("HHmm").format(now);
    }
}

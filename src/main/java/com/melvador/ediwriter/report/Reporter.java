package com.melvador.ediwriter.report;

/**
 * Marker for a receiver of written output. When one is present, a copy of each segment is captured as it is written.
 */
public interface Reporter {

}

/*
 * Names the part of a claim transaction the handler is currently reading.
 */
package com.melvador.edireader.claims.x12;

public enum Level {
    HEADER,
    TRAILER,
    BUYER,
    SHIP_TO,

    LINE_ITEM,
    SUBMITTER,
    RECEIVER,
    PROVIDER,

    SUBSCRIBER,
    PATIENT,
    CLAIM,
    SERVICE,;
}

/*
 * Puts each of its three EDIFACT message types with its name in the constructor, so the table is
 * filled once constructed.
 */
package com.melvador.edireader.dictionary.edifact.message;

import com.melvador.edireader.dictionary.base.AbstractDictionary;

/**
 * Names of EDIFACT messages by message type (UNH02.1).
 */
public final class MessageDictionary extends AbstractDictionary {

    public MessageDictionary() {
        put("CONTRL", "Syntax and service report message");
        put("INVOIC", "Invoice message");
        put("ORDERS", "Purchase order message");
    }
}

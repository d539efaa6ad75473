package com.melvador.edireader.util;

import com.melvador.edireader.util.dom.ChildElements;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a transaction (message) header: its type and control number, every attribute of
 * the transaction by name, and its addenda elements.
 */
public class TransactionHeader {
    private String type;
    private String control;
    private final Map<String, String> attributes = new HashMap<>();
    private ChildElements addenda;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    /**
     * Returns null when the attribute was not set.
     */
    public String getAttributeValue(String name) {
        return attributes.get(name);
    }

    public void setAttributeValue(String name, String value) {
        attributes.put(name, value);
    }

    public void setAddenda(ChildElements addenda) {
        this.addenda = addenda;
    }
}

package com.melvador.edireader;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The attributes of one element in an EDIReader's output; all are of type CDATA.
 */
public class EDIAttributes extends AttributesImpl {

    /**
     * Sets the named attribute, replacing a value it already has.
     */
    public void addCDATA(String name, String value) {
        int index = getIndex(name);
        if (index >= 0)
            setValue(index, value);
        else
            addAttribute("", name, name, "CDATA", value);
    }

    public void addCDATA(String name, int value) {
        addCDATA(name, String.valueOf(value));
    }

    /**
     * Same as addCDATA(name, value).
     */
    public void setAttribute(String name, String value) {
        addCDATA(name, value);
    }

    public void setAttribute(String name, int value) {
        addCDATA(name, value);
    }
}

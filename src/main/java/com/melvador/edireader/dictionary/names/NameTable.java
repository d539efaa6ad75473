package com.melvador.edireader.dictionary.names;

import com.melvador.edireader.dictionary.Dictionary;

/**
 * Names by code, such as segment names by segment tag.
 */
public class NameTable extends Dictionary {

    /**
     * Adds a name; a later name for the same code replaces the earlier one.
     */
    protected void addName(String code, String name) {
        put(code, name);
    }
}

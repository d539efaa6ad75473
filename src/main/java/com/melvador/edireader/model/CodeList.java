/*
 * Holds one code list: an id, a description and its codes, each an ElementCode keyed by its code
 * text. The TreeMap keeps codes in sorted order, so getCodes and toString list them by code, and
 * adding a code that is already present replaces its meaning.
 */
package com.melvador.edireader.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class CodeList {
    private final String name;
    private final Map codes = new TreeMap();
    private String description;

    public CodeList(String id, String desc) {
        this.name = id;
        this.description = desc;
    }

    public final String getName() {
        return this.name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * A live view of the map's values, not a copy.
     */
    public final Collection getCodes() {
        return this.codes.values();
    }

    public final ElementCode getCode(String name) {
        // A TreeMap with natural ordering throws on a null key, so null is answered here with no
        // code.
        if (name == null) {
            return null;
        }
        return (ElementCode) this.codes.get(name);
    }

    public final void addCode(String name, String description) {
        this.codes.put(name, new ElementCode(name, description));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Code List ").append(this.name).append(": ").append(this.description);
        Iterator i = getCodes().iterator();
        while (i.hasNext()) {
            ElementCode elementCode = (ElementCode) i.next();
            sb.append("\n ").append(elementCode);
        }
        return sb.toString();
    }

    public final boolean hasCode(String id) {
        return this.codes.containsKey(id);
    }

    /**
     * Null is never a code of the list.
     */
    public final boolean contains(String code) {
        return code != null && hasCode(code);
    }
}

/*
 * One code of a code list with its meaning; getDescription returns the meaning, and
 * CodeList.toString prints each code through toString.
 */
package com.melvador.edireader.model;

public final class ElementCode {
    private final String code;
    private String meaning;

    public ElementCode(String code, String meaning) {
        this.code = code;
        this.meaning = meaning;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getMeaning() {
        return this.meaning;
    }

    @Override
    public final String toString() {
        return "ElementCode " + this.code + ": " + this.meaning;
    }

    public final String getDescription() {
        return getMeaning();
    }
}

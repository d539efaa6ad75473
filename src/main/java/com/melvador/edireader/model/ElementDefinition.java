/*
 * Holds the definition for one element id: a data type and length range kept in a private
 * ElementSpec, plus a description. EdiModel stores these by id, and assignElementTypes copies the
 * lengths, and the type unless a code list exists under that id, onto each simple element's spec.
 */
package com.melvador.edireader.model;

public final class ElementDefinition implements Element {
    private final String id;
    private final ElementSpec spec;
    private String description;

    public ElementDefinition(String id, DataType dataType, int minLength, int maxLength) {
        this.id = id;
        // The spec is never handed out, so the type and lengths cannot change after construction.
        this.spec = new ElementSpec(dataType, minLength, maxLength, null);
        // Starts with a "{" placeholder that EdiModel rejects as unusable, so it is never copied
        // onto elements until setDescription replaces it.
        this.description = "{default type description}";
    }

    public final String getId() {
        return this.id;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final DataType getDataType() {
        return this.spec.getDataType();
    }

    public final int getMinLength() {
        return this.spec.getMinLength();
    }

    public final int getMaxLength() {
        return this.spec.getMaxLength();
    }

    @Override
    public final String toString() {
        return "element " + this.id + ", " + this.spec;
    }

    /**
     * These answer the Element interface with the same values as getMinLength and getMaxLength.
     */
    @Override
    public final int getMinimumLength() {
        return getMinLength();
    }

    @Override
    public final int getMaximumLength() {
        return getMaxLength();
    }
}

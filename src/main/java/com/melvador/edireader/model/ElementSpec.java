/*
 * Carries an element's data type, minimum and maximum length, and a description that doubles as
 * its format. AbstractElement creates one per element as AN with lengths 0 to 0.
 * EdiModel.assignElementTypes and the ElementInSegment setters then change the type and lengths in
 * place. ElementDefinition keeps its own private instance.
 */
package com.melvador.edireader.model;

/**
 * Each element owns its own instance, created in the AbstractElement constructor.
 */
public final class ElementSpec implements ExpandedDataType {
    private DataType dataType;
    private int minLength;
    private int maxLength;
    /**
     * Set only in the constructor, since there is no setter; getDescription and getFormat both
     * return it.
     */
    private String description;

    public ElementSpec(DataType dataType, int minLength, int maxLength, String description) {
        this.dataType = dataType;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.description = description;
    }

    public final DataType getDataType() {
        return this.dataType;
    }

    public final void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public final int getMinLength() {
        return this.minLength;
    }

    public final void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public final int getMaxLength() {
        return this.maxLength;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public final String getDescription() {
        return this.description;
    }

    @Override
    public final String toString() {
        // Leaves out the description, so two specs that print alike can still be unequal.
        return "dataType=" + this.dataType + ", min=" + this.minLength + ", max=" + this.maxLength;
    }

    /**
     * Equality and hash cover type, both lengths and description together. Since the setters
     * change these fields, a spec mutated after being put into a hash-based collection can no
     * longer be found there.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ElementSpec that = (ElementSpec) o;
        if (this.minLength != that.minLength) return false;
        if (this.maxLength != that.maxLength) return false;
        if (this.dataType != that.dataType) return false;
        return this.description != null ? this.description.equals(that.description) : that.description == null;
    }

    @Override
    public final int hashCode() {
        // Combines the same four fields as equals with multiplier 31, so equal specs hash alike; a
        // null type or description counts as 0.
        int result = this.dataType != null ? this.dataType.hashCode() : 0;
        result = 31 * result + this.minLength;
        result = 31 * result + this.maxLength;
        return 31 * result + (this.description != null ? this.description.hashCode() : 0);
    }

    @Override
    public final int getMinimumLength() {
        return this.minLength;
    }

    @Override
    public final int getMaximumLength() {
        return this.maxLength;
    }

    /**
     * Elements built by AbstractElement start with a null description here, so they report a null
     * format.
     */
    @Override
    public final String getFormat() {
        return this.description;
    }
}

/*
 * A simple, non-composite element in a segment. Its data type and length setters write into the
 * ElementSpec held by AbstractElement, so they change what getSpec and getExpandedDataType report.
 * setMinimumLength and setMaximumLength are aliases for the shorter names.
 */
package com.melvador.edireader.model;

public class ElementInSegment extends AbstractElement {
    public ElementInSegment(String name, String description, int position, String elementId, boolean required) {
        super(name, position, elementId, required, description);
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    public final void setDataType(DataType dataType) {
        getSpec().setDataType(dataType);
    }

    public final void setMinLength(int minLength) {
        getSpec().setMinLength(minLength);
    }

    public final void setMaxLength(int maxLength) {
        getSpec().setMaxLength(maxLength);
    }

    @Override
    public String toString() {
        return "ElementInSegment " + super.toString() + ", description=" + getDescription() + ", dataType=" + getSpec().getDataType();
    }

    public final DataType getDataType() {
        return getSpec().getDataType();
    }

    public final void setMinimumLength(int minLength) {
        setMinLength(minLength);
    }

    public final void setMaximumLength(int maxLength) {
        setMaxLength(maxLength);
    }
}

/*
 * Base for elements placed in a segment, whether simple or composite; subclasses say which through
 * isComposite. Each element keeps a fixed position, an element id that can be changed, a required
 * flag, a repeat count and a complete flag that also serves as the not-used state. Each instance
 * owns its own ElementSpec, which starts out as data type AN and is filled in later, for example
 * by EdiModel.assignElementTypes for simple elements.
 */
package com.melvador.edireader.model;

public abstract class AbstractElement extends AbstractElementInSegment {
    private ElementSpec spec;
    private final int position;
    private String elementId;
    private boolean required;
    private boolean complete;
    private int repeatCount;

    /**
     * Short form: the element is not required and has no description.
     */
    AbstractElement(String name, int position, String id) {
        this(name, position, id, false, null);
    }

    AbstractElement(String name, int position, String id, boolean required, String description) {
        super(name, false, description);
        this.position = position;
        this.elementId = id;
        this.required = required;
        // A fresh spec per element, so changing one element's type or lengths never touches
        // another's.
        this.spec = new ElementSpec(DataType.AN, 0, 0, null);
    }

    public abstract boolean isComposite();

    public final int getPosition() {
        return this.position;
    }

    public final String getElementId() {
        return this.elementId;
    }

    public final void setElementId(String elementId) {
        this.elementId = elementId;
    }

    @Override
    public final boolean isRequired() {
        return this.required;
    }

    @Override
    public final void setRequired(boolean required) {
        this.required = required;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    public final void markComplete(boolean complete) {
        this.complete = complete;
    }

    @Override
    public final int getRepeatCount() {
        return this.repeatCount;
    }

    @Override
    public final void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    @Override
    public String toString() {
        return "name=" + getName() + ", elementId=" + this.elementId + ", position=" + this.position + ", required=" + this.required;
    }

    public final ElementSpec getSpec() {
        return this.spec;
    }

    @Override
    public ExpandedDataType getExpandedDataType() {
        // The spec itself is the expanded data type, so this getter and getSpec return the same
        // object.
        return this.spec;
    }

    /**
     * An element not used is one marked complete.
     */
    @Override
    public boolean isNotUsed() {
        return isComplete();
    }

    @Override
    public void setNotUsed(boolean notUsed) {
        markComplete(notUsed);
    }
}

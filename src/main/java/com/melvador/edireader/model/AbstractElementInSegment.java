package com.melvador.edireader.model;

/**
 * An element as it appears in a segment: a simple element or a composite.
 */
public abstract class AbstractElementInSegment extends AbstractNode {

    protected AbstractElementInSegment(String name, boolean isSegment, String description) {
        super(name, isSegment, description);
    }

    public abstract boolean isComposite();

    public abstract int getPosition();

    /**
     * @return the data element id, for example "98"
     */
    public abstract String getElementId();

    public abstract ExpandedDataType getExpandedDataType();
}

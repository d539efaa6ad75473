package com.melvador.edireader.error.element;

import com.melvador.edireader.validation.SegmentBase;
import com.melvador.edireader.model.error.ErrorType;
import com.melvador.edireader.util.ElementIds;

/**
 * This class uses the Template Method pattern:
 * <p>
 * * SegmentBase.getDescription, which declares a step of an algorithm
 * * ElementError methods, which define details of that algorithm
 */
public abstract class ElementError extends SegmentBase {

    private String elementId;
    private int elementIndex;
    private int repetitionIndex;
    private String value;
    private String reference;

    /**
     * The description may be null here; some subclasses build it later in getDescription instead.
     */
    protected ElementError(final ErrorType type, final String name, final int position, final int transactionNumber, final int functionalGroupNumber, final String groupName, final String description) {
        super(type, name, position, transactionNumber, functionalGroupNumber, groupName, description);
    }

    @Override
    public final boolean isError() {
        // Element errors are neither hard errors nor ignorable; both answers are final so no
        // subclass can change them.
        return false;
    }

    @Override
    public final boolean isIgnorable() {
        return false;
    }

    public final String getElementId() {
        return elementId;
    }

    /**
     * Set a 'dashed' elementId, which can describe as many levels
     * as necessary, for instance, "3" for the third element of a
     * segment, "2-4" for the 4th sub-element of the 2nd element
     * of a segment, or "1-2-3" for a third element of a repeated
     * composite occurring within a segment.
     *
     * @param elementId a dashed description of an element position
     */
    protected final void setElementId(final String elementId) {
        this.elementId = elementId;
        // With no dash or exactly one dash, the first and last dash positions match (both -1 when
        // there is none), so the whole ID goes to toIndex; "1-2-3" passes only "1-2". A null ID
        // throws here.
        int lastDashPosition = elementId.lastIndexOf('-');
        boolean firstAndLastAreSame = (lastDashPosition == elementId.indexOf('-'));
        if (firstAndLastAreSame)
            elementIndex = ElementIds.toIndex(elementId);
        else
            elementIndex = ElementIds.toIndex(elementId.substring(0, lastDashPosition));
        final int indexOfFirstDash = elementId.indexOf('-');
        // Is there a repetition index?
        boolean hasRepetitionIndex = indexOfFirstDash > 0 &&
                elementId.substring(indexOfFirstDash + 1).indexOf('-') > 0;
        repetitionIndex = hasRepetitionIndex ? ElementIds.toIndex(elementId) : 0;
    }

    public final int getElementIndex() {
        return elementIndex;
    }

    public final int getRepetitionIndex() {
        return repetitionIndex;
    }

    /**
     * Subclasses use getValue for a fixed code, so the raw element value is read here; it stays
     * null unless setValue was called.
     */
    public final String getElementValue() {
        return value;
    }

    protected final void setValue(final String value) {
        this.value = value;
    }

    /**
     * Retrieve the segment-by-segment element reference for the problem location.
     *
     * @return a short string identifying the segment and element which cause the problem.
     */
    public final String getReference() {
        return reference;
    }

    public final void setReference(String reference) {
        this.reference = reference;
    }
}

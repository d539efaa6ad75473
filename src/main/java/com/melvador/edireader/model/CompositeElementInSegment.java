package com.melvador.edireader.model;

import java.util.Iterator;
import java.util.List;

/**
 * A composite element in a segment, as SegmentNode creates it. Its sub-elements are named after
 * the composite and their sequence: "SV1-1" holds "SV1-1-1", "SV1-1-2" and so on.
 */
public class CompositeElementInSegment extends CompositeElement {

    public CompositeElementInSegment(String name, int position, String elementId) {
        super(name, position, elementId);
    }

    /**
     * Takes the place of a simple element, with its name, position, id, description and required
     * flag.
     */
    public CompositeElementInSegment(ElementInSegment element) {
        super(element.getName(), element.getPosition(), element.getElementId());
        setDescription(element.getDescription());
        setRequired(element.isRequired());
    }

    public List<ElementInSegment> getSubElements() {
        return getElements();
    }

    public int getSubElementCount() {
        return getElements().size();
    }

    /**
     * @param sequence 1-based sequence of the sub-element within the composite
     * @return the sub-element, or null past the end
     */
    public ElementInSegment getSubElementAtSequence(int sequence) {
        return getElement(sequence);
    }

    /**
     * Appends a sub-element named compositeName + "-" + position.
     */
    public ElementInSegment createCompositeElement(String compositeName, int position) {
        return addElement(compositeName, null, position);
    }

    /**
     * Consumes the caller's iterator up to the sub-element named after this composite and the
     * sequence, so a later search resumes past it. Returns null once the iterator is exhausted.
     */
    public ElementInSegment findSubElement(String sequence, Iterator<ElementInSegment> iterator) {
        String target = getName() + '-' + sequence;
        while (iterator.hasNext()) {
            ElementInSegment subElement = iterator.next();
            if (subElement.getName().equals(target)) return subElement;
        }
        return null;
    }
}

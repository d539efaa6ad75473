/*
 * Holds a segment definition: an ordered list of elements, where list order is element position,
 * plus a used flag and a conditions string. Elements are appended through createElement and
 * createComposite. They are looked up by name or by one-based position. A plain element can be
 * swapped in place for a composite wrapper.
 */
package com.melvador.edireader.model;

import com.melvador.edireader.util.NameConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node representing an EDI segment in an EdiModel.
 */
public class SegmentNode extends AbstractNode {

    public static final String DEFAULT_DESCRIPTION = "{default segment description}";
    private final ArrayList<AbstractElementInSegment> elements = new ArrayList<AbstractElementInSegment>();
    private boolean used = false;
    private String conditions;

    public SegmentNode(String name) {
        super(name, true, DEFAULT_DESCRIPTION);
    }

    public int getElementCount() {
        return elements.size();
    }

    public AbstractElementInSegment getElementInSegment(String elementName) {
        for (AbstractElementInSegment elementInSegment : elements) {
            if (elementName.equals(elementInSegment.getName())) return elementInSegment;
        }
        return null;
    }

    /**
     * Create a new element and append it.
     *
     * @param name        the new element's name (should already be prefixed with the segment's name)
     * @param elementId   the new element's id, for example "001" or "9999"
     * @param required    is the element required
     * @return the newly allocated element
     */
    public ElementInSegment createElement(String name,
                                          String elementId,
                                          boolean required) {
        // The index passed is the element count before appending, so it is zero-based: ST-01,
        // created first, gets 0. The stored name comes from generateName, not from the argument as
        // given.
        ElementInSegment element = new ElementInSegment(generateName(name), "?desc?", getElementCount(), elementId, required);
        elements.add(element);
        return element;
    }

    private String generateName(String elementName) {
        // Builds the name from a number taken from the given name plus this segment's own
        // unqualified name, so the segment part of the argument is not used.
        int n = NameConverter.valueOf2TrailingDigits(elementName);
        String segmentName = getUnqualifiedName();
        return NameConverter.joinWithHyphen(segmentName, n);
    }

    public List<AbstractElementInSegment> getElements() {
        return elements;
    }

    public CompositeElementInSegment createComposite(String segmentName,
                                                     int position,
                                                     String elementId) {
        // Unlike createElement, the name comes from the segmentName argument rather than from this
        // segment's name.
        String name = NameConverter.joinWithHyphen(segmentName, position);
        CompositeElementInSegment composite = new CompositeElementInSegment(name, this.getElementCount(), elementId);
        elements.add(composite);
        return composite;
    }

    public AbstractElementInSegment getElement(int position) {
        // Positions are one-based: with three elements, 1 returns the first and 3 the last, while
        // 0 or 4 return null.
        if (position > elements.size() || position < 1) return null;
        return elements.get(position - 1);
    }

    public CompositeElementInSegment convertToComposite(AbstractElementInSegment abstractElementInSegment) {
        // Search for the element in the list. If found as an ElementInSegment, remove it, create
        // a wrapper CompositeElementInSegment that wraps it, and add it as that kind of element.
        // If it is already a CompositeElementInSegment, just return it unchanged.
        for (int i = 0; i < elements.size(); i++) {
            AbstractElementInSegment e = elements.get(i);
            // Matches by identity, not by name; the wrapper goes back at the same index, so every
            // other element keeps its position.
            if (e == abstractElementInSegment) {
                if (e.isComposite()) {
                    return (CompositeElementInSegment) e;
                }
                ElementInSegment nonComposite = (ElementInSegment) e;
                CompositeElementInSegment composite = new CompositeElementInSegment(nonComposite);
                elements.remove(i);
                elements.add(i, composite);
                return composite;
            }
        }
        // Reached only when the given element does not belong to this segment.
        throw new RuntimeException("Cannot convertToComposite");
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isMaskedVariation() {
        return this.getName().contains("-Mask");
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    /**
     * A segment definition carries no occurrence rules of its own; these fixed values and no-op
     * setters leave those to its placements in groups.
     */
    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public void setRequired(boolean required) {
    }

    @Override
    public boolean isNotUsed() {
        return false;
    }

    @Override
    public void setNotUsed(boolean notUsed) {
    }

    @Override
    public int getMaxOccurrences() {
        return 0;
    }

    @Override
    public void setMaxOccurrences(int maxOccurrences) {
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    public AbstractElementInSegment findElement(String id, Iterator<AbstractElementInSegment> iterator) {
        // Consumes the caller's iterator, so the search starts wherever the iterator stands, and a
        // later call with the same iterator only looks further on. The id is normalized through
        // NameConverter.withHyphen before the exact name comparison.
        String target = NameConverter.withHyphen(id, false);
        while (iterator.hasNext()) {
            AbstractElementInSegment element = iterator.next();
            if (element.getName().equals(target)) return element;
        }
        return null;
    }
}

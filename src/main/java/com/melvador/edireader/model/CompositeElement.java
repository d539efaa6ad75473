/*
 * A composite element that holds its sub-elements in the order they are added; each added
 * sub-element is a non-required ElementInSegment with the placeholder description "?cdesc?" and a
 * name built by ElementIds.withPosition.
 */
package com.melvador.edireader.model;

import com.melvador.edireader.util.ElementIds;

import java.util.ArrayList;
import java.util.List;

public class CompositeElement extends AbstractElement {
    private final ArrayList elements = new ArrayList();

    public CompositeElement(String name, int position, String id) {
        super(name, position, id);
    }

    @Override
    public final boolean isComposite() {
        return true;
    }

    public final List<ElementInSegment> getElements() {
        return this.elements;
    }

    public final ElementInSegment addElement(String inElement, String id, int position) {
        String name = ElementIds.withPosition(inElement, position);
        ElementInSegment result = new ElementInSegment(name, "?cdesc?", position, id, false);
        this.elements.add(result);
        return result;
    }

    public final ElementInSegment getElement(int position) {
        // Positions start at 1: position 1 returns the first sub-element, and a position past the
        // end gives null rather than an exception.
        if (this.elements.size() < position) {
            return null;
        }
        return (ElementInSegment) this.elements.get(position - 1);
    }

    @Override
    public final String toString() {
        return "CompositeElementInSegment " + super.toString() + ", description=" + getDescription();
    }
}

package com.melvador.edireader.model;

import com.melvador.edireader.model.rules.ConditionRule;
import com.melvador.edireader.util.ElementIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SegmentDefinition describes a segment type, the elements within it, and the
 * condition rules that apply to those elements.
 */
public class SegmentDefinition extends AbstractNode {

    /**
     * Elements are kept in the order added, and each records its 0-based index at creation.
     */
    private final List elements = new ArrayList();

    private List codeRules;

    /**
     * Create an instance for an EDI segment abbreviation, assuming that the
     * new instance is required.
     *
     * @param abbreviation a segment type such as BEG or BIG
     */
    public SegmentDefinition(final String abbreviation) {
        this(abbreviation, true);
    }

    /**
     * Create an instance for an EDI segment abbreviation, along with a flag
     * indicating whether this segment is required.
     *
     * @param code           a segment type such as BEG or BIG
     * @param defaultRequire true if this segment is required
     */
    public SegmentDefinition(final String code, boolean defaultRequire) {
        // Every instance gets the same placeholder description.
        super(code, defaultRequire, "{default segment description}");
    }

    private int elementCount() {
        return elements.size();
    }

    public final ElementInSegment addSimpleElement(final String compId, final String elementId, final boolean required) {
        // The index is the element count before adding, so the third element added gets 2. Its id
        // combines this segment's base name with the index taken from compId.
        final ElementInSegment element = new ElementInSegment(ElementIds.toId(getBaseName(), ElementIds.elementIndex(compId)), "?desc?", elementCount(), elementId, required);
        elements.add(element);
        return element;
    }

    public final List<AbstractElement> getElements() {
        return elements;
    }

    /**
     * Appends an element to the SegmentDefinition.
     * <p/>
     * Elements must be added in sequential order.
     *
     * @param baseName the element to add with letter/number designator
     * @param position   element 1-based position
     * @param elementId   element code value
     * @return the new element
     */
    public final CompositeElement addCompositeElement(String baseName, int position, final String elementId) {
        final String newElementId = ElementIds.toId(baseName, position);
        // position only shapes the id; the stored index is the add order, which is why elements
        // must be added sequentially.
        final CompositeElement compositeElement = new CompositeElement(newElementId, elementCount(), elementId);
        elements.add(compositeElement);
        return compositeElement;
    }

    /**
     * @param location 1-based location of element within segment.
     * @return element at the 1-based location
     */
    public final AbstractElement getElementAt(int location) {
        // Converts the 1-based location to a list index; 0, negatives and locations past the end
        // return null rather than throwing.
        if (location <= elements.size() && location > 0)
            return (AbstractElement) elements.get(location - 1);
        else
            return null;
    }

    /**
     * SegmentDefinition always reports not required and a repeat count of 0, and its setters ignore their
     * arguments; per-use required and repeat state is held on SegmentReference.
     */
    @Override
    public final boolean isRequired() {
        return false;
    }

    @Override
    public final void setRequired(boolean required) {
    }

    @Override
    public final int getRepeatCount() {
        return 0;
    }

    @Override
    public final void setRepeatCount(int repeatCount) {
    }

    /**
     * Looks up an element by id, checking the current element first and then
     * the remaining elements of the iterator.
     *
     * @param compId complete composite element identifier
     * @param it     iterator over candidate elements
     * @param curr   current element - returned if it's a match
     * @return matching element or null
     */
    public AbstractElement findElement(final String compId, final Iterator it, final AbstractElement curr) {

        // The id is normalized before comparison, so stored element names must be in the same
        // normalized form to match.
        String reference = ElementIds.normalizeId(compId, false);

        // curr is tested without advancing the iterator. The loop then consumes the iterator up to
        // and including the match, so repeated calls with the same iterator only search forward. A
        // miss leaves the iterator exhausted.
        if (curr != null && curr.getName().equals(reference))
            return curr;

        while (it.hasNext()) {
            final AbstractElement next = (AbstractElement) it.next();
            if (next.getName().equals(reference))
                return next;
        }
        return null;
    }

    /**
     * Multiple rules may apply to a segment.
     *
     * @return rules for the segment
     */
    public final List getCodeRules() {
        // Null until the first rule is added, so callers must handle null.
        return codeRules;
    }

    /**
     * Add a rule to a segment, unless an identical rule is already present.
     *
     * @param newRule the definition of the rule
     */
    public final void addCodeRule(final ConditionRule newRule) {
        // The first rule is added without a duplicate check.
        if (codeRules == null) {
            codeRules = new ArrayList();
        } else {
            /*
             * Check for identical existing rules
             */
            final String newSpec = newRule.toSpec();
            // Rules count as identical when their toSpec strings match, so the comparison covers
            // type, trigger and element numbers.
            Iterator it = codeRules.iterator();
            while (it.hasNext()) {
                final ConditionRule next = (ConditionRule) it.next();
                if (newSpec.equals(next.toSpec()))
                    return;
            }
        }
        codeRules.add(newRule);
    }
}

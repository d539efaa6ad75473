package com.melvador.edireader.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * SegmentGroup contains a collection of segment references and/or nested
 * segment groups.
 */
public class SegmentGroup extends AbstractNode {

    /**
     * Null when the group is built with the single-argument constructor.
     */
    private final String groupId;

    /**
     * Constructor for a segment group without a group identifier.
     *
     * @param name group name
     */
    SegmentGroup(final String name) {
        super(name, false, null);
        this.groupId = null;
    }

    /**
     * Constructor for a segment group.
     *
     * @param name        group name; if null, the group id is used as the name
     * @param groupId     group identifier
     */
    public SegmentGroup(final String name, final String groupId) {
        // A null name falls back to the group id, so a group built from two nulls has a null name.
        super(name == null ? groupId : name, false, null);
        this.groupId = groupId;
    }

    /**
     * @return group identifier
     */
    public final String getGroupId() {
        return groupId;
    }

    /**
     * Name of the composite group in the model against which the sequence is validated.
     */
    private String targetName;

    private int repeatCount;

    private boolean required;

    /**
     * LinkedHashSet keeps insertion order, so the first child added stays first; adding a child
     * equal to one already present leaves the set unchanged.
     */
    private Collection children = new LinkedHashSet();

    /**
     * Returns the live collection, so changes made through it change this group.
     */
    public final Collection<AbstractNode> getChildren() {
        return children;
    }

    public final String getTargetName() {
        return targetName;
    }

    /**
     * Gets the first child if it is a segment reference
     *
     * @return first child as a segment reference, or null
     */
    public final SegmentReference getFirstSegment() {
        // Returns null both when the group is empty and when its first child is a nested group.
        if (children.isEmpty())
            return null;
        final Object item = children.iterator().next();
        if (item instanceof SegmentReference)
            return (SegmentReference) item;
        return null;

    }

    /**
     * @param target group name
     */
    public final void setTargetName(final String target) {
        targetName = target;
    }

    /**
     * Add a child element to a SegmentGroup.
     *
     * @param child the new child element
     */
    public final void addChild(final AbstractNode child) {
        // A null child is rejected with an exception naming this group.
        if (child == null) {
            throw new RuntimeException("Attempt to add a null node to group " + getName());
        }
        children.add(child);
    }

    @Override
    public final String getBaseName() {
        final String name = getName();
        // Only the text after the last underscore is kept and trimmed: "2000_N1 " gives "N1"; a
        // name without an underscore is returned whole.
        final int p = name.lastIndexOf("_");
        if (p < 0) {
            return name;
        } else {
            return name.substring(p + 1).trim();
        }
    }

    /**
     * Diagnostic use only
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final Iterator<AbstractNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            final AbstractNode n = iterator.next();
            // Puts a comma between names only, never before the first.
            if (!sb.isEmpty())
                sb.append(",");
            sb.append(n.getName());
        }
        return this.getClass().getSimpleName() + ": " + super.toString() + ", id=" + groupId
                + ", with " + children.size() + " segments/groups (" + sb + ")";
    }

    @Override
    public final boolean isRequired() {
        return required;
    }

    @Override
    public final void setRequired(final boolean required) {
        this.required = required;
    }

    @Override
    public final int getRepeatCount() {
        return repeatCount;
    }

    @Override
    public final void setRepeatCount(final int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Returns true only when the target composite holds two adjacent nested groups whose first
     * segments share this group's first base name. Before the first match, other children are
     * skipped; after it, a segment or a non-matching group returns false. A null targetName
     * returns false. This group and every nested group in the target must start with a segment
     * reference.
     */
    public final boolean validateSequence(final EdiModel doc) {
        if (targetName == null)
            return false;
        SegmentGroup target = doc.getComposite(targetName);
        final String myFirstBaseName = getFirstSegment().getBaseName();
        boolean match = false;
        final Iterator<AbstractNode> iterator = target.children.iterator();
        while (iterator.hasNext()) {
            final AbstractNode node = iterator.next();
            if (node.isSegment()) {
                if (match)
                    return false;
            } else {
                SegmentGroup g = (SegmentGroup) node;
                String nodeFirstBaseName = g.getFirstSegment().getBaseName();
                if (nodeFirstBaseName.equals(myFirstBaseName)) {
                    if (match)
                        return true;
                    match = true;
                } else {
                    if (match)
                        return false;
                }

            }
        }
        return false;
    }
}

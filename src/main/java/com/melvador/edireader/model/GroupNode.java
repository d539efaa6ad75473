/*
 * Models a group of segment placements and nested groups, which is how a loop is represented.
 * Children keep the order in which they were added, and getFirstSegment, allowsSegment and merge
 * all depend on that order. Lookups compare child names by exact string match in a linear scan.
 * The static merge builds a new group from two groups' direct children, interleaving them by name
 * and combining the limits of shared segments, without descending into subgroups.
 */
package com.melvador.edireader.model;

import com.melvador.edireader.util.FixedLength;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A logical grouping of segments.
 * GroupNode objects can be nested to represent a loop.
 */
public class GroupNode extends AbstractNode {
    /**
     * A LinkedHashSet keeps children in insertion order and ignores re-adding an object already
     * present, so a child's place in this collection is its sequence position.
     */
    private Collection<AbstractNode> nodes = new LinkedHashSet<AbstractNode>();
    private String parentName;
    private int maxOccurrences;
    private boolean required;
    private boolean notUsed;

    /**
     * Leaves id null, so getDisplayName shows only the name; merge builds its result with this
     * constructor.
     */
    GroupNode(String name) {
        // An internal-use-only constructor for temporary internal work.
        super(name, false, null);
        id = null;
    }

    public GroupNode(String number, String id) {
        // When number is null, the group is named by its id instead.
        super(number == null ? id : number, false, null);
        this.id = id;
    }

    private final String id;

    public String getId() {
        return id;
    }

    public Collection<AbstractNode> getNodes() {
        return nodes;
    }

    void setNodes(Collection<AbstractNode> nodes) {
        this.nodes = nodes;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public SegmentInGroup getFirstSegment() {
        if (nodes.size() == 0) return null;
        AbstractNode first = nodes.iterator().next();
        return (first instanceof SegmentInGroup) ? (SegmentInGroup) first : null;
    }

    public SegmentInGroup getSegmentInGroup(String segmentName) {
        for (AbstractNode node : nodes) {
            // Every segment-flagged child of a group is assumed to be a SegmentInGroup, since the
            // match is cast to that type.
            if (node.isSegment() && node.getName().equals(segmentName)) return (SegmentInGroup) node;
        }
        return null;
    }

    public void add(AbstractNode node) {
        if (node == null) throw new RuntimeException("Attempt to add a null node to group " + getName());
        nodes.add(node);
    }

    public String getDisplayName() {
        String result = getName();
        if (id != null && id.length() > 0) result += "(" + id + ")";
        return result;
    }

    @Override
    public String getUnqualifiedName() {
        return removeQualification(getName());
    }

    public static String removeQualification(String name) {
        // Keeps only the text after the last underscore, trimmed, so "top_G1" becomes "G1"; a name
        // with no underscore comes back unchanged.
        int i = name.lastIndexOf("_");
        if (i < 0) return name;
        return name.substring(i + 1).trim();
    }

    @Override
    public String toString() {
        StringBuilder list = new StringBuilder();
        for (AbstractNode node : nodes) {
            if (list.length() > 0) list.append(",");
            list.append(node.getName());
        }
        return getClass().getSimpleName() + ": "
                + super.toString()
                + ", id=" + id
                + ", with " + nodes.size() + " segments/groups (" + list.toString() + ")";
    }

    public boolean allowsSegment(String segmentName) {
        return allowsSegment(segmentName, true);
    }

    /**
     * Finds the first segment child with this name; a match at position zero counts only when
     * allowInitialSegment is true. isFirst is cleared after any child, group or segment, so a
     * segment that follows a leading subgroup is not initial. With children [S2, S3], ("S2",
     * false) gives false, ("S3", false) gives true, and an absent name gives false.
     */
    public boolean allowsSegment(String segmentName, boolean allowInitialSegment) {
        boolean isFirst = true;
        for (AbstractNode node : nodes) {
            if (node instanceof SegmentInGroup) {
                if (node.getName().equals(segmentName)) {
                    return !isFirst || allowInitialSegment;
                }
            }
            isFirst = false;
        }
        return false;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isNotUsed() {
        return notUsed;
    }

    public void setNotUsed(boolean notUsed) {
        this.notUsed = notUsed;
    }

    public int getMaxOccurrences() {
        return maxOccurrences;
    }

    public void setMaxOccurrences(int maxOccurrences) {
        this.maxOccurrences = maxOccurrences;
    }

    public boolean isRepeatable() {
        return maxOccurrences != 1;
    }

    /**
     * Merge the contents of 2 given groups but NOT their subordinate groups.
     *
     * @param name   the name for the new group
     * @param groupA the first group
     * @param groupB the second group
     * @return the merged GroupNode
     */
    static GroupNode merge(String name, GroupNode groupA, GroupNode groupB) {
        // Merge the ordered contents of the two groups while preserving order.
        // Assume both groups are correctly sequenced.

        GroupNode result = new GroupNode(name);
        // Both groups must hold at least one child, because the first child of each is read
        // without a hasNext check. The result takes groupA's parent name and has a null id.
        result.setParentName(groupA.getParentName());

        Iterator<AbstractNode> iteratorA = groupA.getNodes().iterator();
        Iterator<AbstractNode> iteratorB = groupB.getNodes().iterator();
        AbstractNode currentA = iteratorA.next();
        AbstractNode currentB = iteratorB.next();

        while (true) {
            String aName = currentA.getName();
            String bName = currentB.getName();
            if (aName.equals(bName)) {
                // A shared segment becomes a fresh copy of A's entry. Its max is the merged max,
                // and it is required only when both sides were required. A shared group keeps A's
                // instance unchanged.
                if (currentA.isSegment()) {
                    // Maintain the max for repeated segments
                    SegmentInGroup segA = (SegmentInGroup) currentA;
                    SegmentInGroup segB = (SegmentInGroup) currentB;
                    SegmentInGroup mergedSegment = new SegmentInGroup(segA);
                    mergedSegment.setMaxOccurrences(SegmentInGroup.mergeMaxOccurrences(segA.getMaxOccurrences(), segB.getMaxOccurrences()));
                    mergedSegment.setRequired(SegmentInGroup.mergeRequired(segA.isRequired(), segB.isRequired()));
                    keep(result, mergedSegment);
                } else {
                    keep(result, currentA);
                }
                // After a match both sides advance together; when B has nothing left, currentB
                // stays null, so the keep after the loop ignores it.
                if (iteratorA.hasNext()) {
                    currentA = iteratorA.next();
                    currentB = null;
                    if (iteratorB.hasNext()) {
                        currentB = iteratorB.next();
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                // If A's current name appears anywhere in B, B's current must come first and is
                // emitted; the next branch is the mirror case for A, and otherwise both are
                // emitted, A first. Trace with A=[ST,N1,REF] and B=[ST,DTM,REF]: ST is merged, N1
                // and DTM go through the last branch, then REF is merged, giving [ST,N1,DTM,REF].
                if (groupB.contains(aName)) {
                    keep(result, currentB);
                    if (iteratorB.hasNext()) {
                        currentB = iteratorB.next();
                    } else {
                        break;
                    }
                } else if (groupA.contains(bName)) {
                    keep(result, currentA);
                    if (iteratorA.hasNext()) {
                        currentA = iteratorA.next();
                    } else {
                        break;
                    }
                } else {
                    keep(result, currentA);
                    if (iteratorA.hasNext()) {
                        currentA = iteratorA.next();
                    } else {
                        break;
                    }
                    keep(result, currentB);
                    if (iteratorB.hasNext()) {
                        currentB = iteratorB.next();
                    } else {
                        break;
                    }
                }
            }
        }

        // Appends any current node not yet emitted and then each side's remaining children; keep
        // skips nulls and names already present, which covers the nodes emitted just before the
        // loop broke.
        keep(result, currentA);
        while (iteratorA.hasNext()) {
            keep(result, iteratorA.next());
        }

        keep(result, currentB);
        while (iteratorB.hasNext()) {
            keep(result, iteratorB.next());
        }

        return result;
    }

    /**
     * Deduplicates by name rather than by object, so the first node emitted under a name wins.
     */
    private static void keep(GroupNode groupNode, AbstractNode node) {
        if (node == null) return;
        if (!groupNode.contains(node.getName())) {
            groupNode.add(node);
        }
    }

    public boolean contains(String name) {
        for (AbstractNode n : nodes) {
            if (n.getName().equals(name)) return true;
        }
        return false;
    }

    public static boolean mergeRequired(boolean requiredA, boolean requiredB) {
        return requiredA && requiredB;
    }

    public static int mergeMaxOccurrences(int maxA, int maxB) {
        // UNBOUNDED on either side wins; otherwise the larger count is used, so 3 and 5 give 5.
        return (maxA == UNBOUNDED || maxB == UNBOUNDED) ? UNBOUNDED : Math.max(maxA, maxB);
    }

    /**
     * Does this group node represent a sequence variant -- specifically... does
     * its name end with an uppercase letter?
     *
     * @return true if this group node is a variant
     */
    public boolean isVariant() {
        return isVariant(getName());
    }

    public static boolean isVariant(String groupName) {
        // A name qualifies only if it passes FixedLength.isPresent, has at least five characters
        // and ends in an uppercase letter; "G1" fails on length, and "OTI-Group" fails because it
        // ends in lowercase.
        if (!FixedLength.isPresent(groupName)) {
            return false;
        }
        if (groupName.length() < 5) {
            return false;
        }
        char lastChar = groupName.charAt(groupName.length() - 1);
        return Character.isUpperCase(lastChar);
    }
}

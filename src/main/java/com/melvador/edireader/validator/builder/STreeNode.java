package com.melvador.edireader.validator.builder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.DOMException;

/**
 * <p>
 * An XML document object model element representing a node within an intermediate XML syntax tree (STree). This
 * STree class contains just some of the DOM Element methods.
 * </p>
 * <p>
 * A leaf either has subElements or a data value, never both. Consecutive children with the same tag name are
 * numbered by ordinal position, and the previous one may optionally be pruned when the next is added.
 * </p>
 */
public class STreeNode extends DefaultElement {
    private final List<STreeNode> children = new ArrayList<>();
    private final String tagName;
    private final STreeNode parent;
    private Set<String> fullyPopulatedChildNames;
    private STreeNode lastChildWithTag;
    private String data;
    private long ordinalPosition;
    private boolean ended;

    // Leaves can be deleted in pruning. They are added to creations
    // and deletions. Average leaf count is total sampled leaf counts
    // divided by number of creations + number of deletions.
    private static long creations;
    private static long deletions;
    private static long totalSizes;

    public STreeNode(String qualifiedTagName, STreeNode parent) {
        this.tagName = qualifiedTagName;
        this.parent = parent;
    }

    @Override
    public String toString() {
        String msg = getTagName() + "[" + getOrdinalPosition() + "]";
        int count = children.size();
        if (count == 0) {
            // A childless node shows its data. Data found beside children is flagged as
            // unexpected.
            msg += isEmpty() ? " (empty)" : "  " + data;
        } else {
            msg += " with " + count + " subElements";
            if (!isEmpty())
                msg += " unexpected data " + data;
        }
        final Set<String> fullyPopulatedChildNames = getFullyPopulatedChildNames();
        if (fullyPopulatedChildNames != null && !fullyPopulatedChildNames.isEmpty())
            msg += "  fully populated: " + fullyPopulatedChildNames;
        return msg;
    }

    @Override
    public String getTagName() {
        return tagName;
    }

    @Override
    public String getNodeName() {
        return getTagName();
    }

    @Override
    public STreeNode getParentNode() {
        return parent;
    }

    @Override
    public boolean hasChildNodes() {
        return !children.isEmpty();
    }

    public boolean isEnded() {
        return ended;
    }

    public List<STreeNode> getChildren() {
        return children;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Set<String> getFullyPopulatedChildNames() {
        return fullyPopulatedChildNames;
    }

    public void setFullyPopulatedChildNames(Set<String> fullyPopulatedChildNames) {
        this.fullyPopulatedChildNames = fullyPopulatedChildNames;
    }

    public boolean isFullyPopulated() {
        return isFullyPopulated(STree.FULLY_POPULATED_FOR_ALL_CHILDREN);
    }

    public boolean isFullyPopulated(String tagname) {
        if (fullyPopulatedChildNames == null)
            return false;
        // A "*" entry marks every child name as fully populated. A null set means none is.
        return fullyPopulatedChildNames.contains(STree.FULLY_POPULATED_FOR_ALL_CHILDREN) || fullyPopulatedChildNames.contains(tagname);
    }

    public STreeNode addEmptyLeaf(String qualifiedTagName) {
        return addEmptyLeaf(qualifiedTagName, false); // default - do not prune
    }

    public STreeNode addEmptyLeaf(String qualifiedTagName, boolean pruning) {
        // A node holding non-empty data may not take children. The check runs before anything is
        // added, so a failed call leaves the tree unchanged.
        if (!isEmpty())
            throw new RuntimeException("a node with data must not have subElements");
        STreeNode leaf = new STreeNode(qualifiedTagName, this);
        children.add(leaf);
        // Ordinals count runs of the same tag among consecutive addEmptyLeaf calls. Tags A, A, B,
        // A get 1, 2, 1, 1, because any other tag in between restarts the count at 1.
        if (lastChildWithTag == null || !lastChildWithTag.getTagName().equals(qualifiedTagName))
            leaf.setOrdinalPosition(1L);
        else {
            leaf.setOrdinalPosition(lastChildWithTag.getOrdinalPosition() + 1);
            // With pruning on, the previous same-tag sibling and its subtree are dropped, so only
            // the newest of a run stays in children. The ordinal keeps counting: a third A still
            // gets 3 after the first two are gone.
            if (pruning)
                prune(lastChildWithTag);
        }

        // Remember the most recently added child as a possible target for subsequent pruning
        lastChildWithTag = leaf;

        creations++;
        sampleSize();
        return leaf;
    }

    /**
     * Unlike addEmptyLeaf, this does not check data, set an ordinal, update lastChildWithTag or
     * touch the statistics.
     */
    public void addChild(STreeNode newChild) throws DOMException {
        children.add(newChild);
    }

    private void prune(STreeNode node) {
        // Remove the pruned node from its parent's list
        STreeNode parentNode = node.getParentNode();
        // prune is only called with lastChildWithTag, whose parent is this node, so this removes
        // it from this node's own list.
        parentNode.getChildren().remove(node);

        // The whole subtree counts as deleted, so pruning a leaf with two children adds 3 to
        // deletions.
        deletions += subTreeSize(node);
        sampleSize();
    }

    private void sampleSize() {
        // Sampled after every creation and every pruning. This is the number of live nodes at that
        // moment, summed to build the average.
        long currentSize = creations - deletions;
        totalSizes += currentSize;
    }

    private int subTreeSize(STreeNode node) {
        int result = 1;
        for (STreeNode child : node.getChildren())
            result += subTreeSize(child);
        return result;
    }

    /**
     * Dump this STreeNode and all of its subElements to the given stream.
     * 
     * @param out the output stream
     * @param indent indent prefix with two-space increment at each level of nesting
     */
    public void dump(PrintStream out, String indent) {
        out.println(indent + this);
        for (STreeNode node : getChildren()) {
            node.dump(out, indent + "  ");
        }
    }

    private boolean isEmpty() {
        // Null and the empty string both count as having no data.
        return data == null || data.length() == 0;
    }

    public String getPath() {
        StringBuilder result = new StringBuilder(tagName);
        STreeNode node = this;
        while (true) {
            STreeNode parentNode = node.getParentNode();
            if (parentNode == null) {
                // Drops the root's tag name. For root r, child a and grandchild b the builder
                // holds "r/a/b" and the result is "/a/b".
                result = new StringBuilder(result.substring(node.getTagName().length()));
                return result.toString();
            }
            result.insert(0, parentNode.getTagName() + "/");
            node = parentNode;
        }
    }

    public long getOrdinalPosition() {
        return ordinalPosition;
    }

    public void setOrdinalPosition(long ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public void markAsEnded() {
        ended = true;
    }

    /**
     * True when parentNode is any ancestor, not just the direct parent, because the walk climbs
     * until it passes the root.
     */
    public boolean isDescendant(STreeNode parentNode) {
        STreeNode node = this;
        do {
            if (node.getParentNode() == parentNode)
                return true;
            node = node.getParentNode();
        } while (node != null);
        return false;
    }

    /**
     * The counters are static and shared by every tree, so they accumulate across documents until
     * this is called.
     */
    public static void resetStatistics() {
        creations = deletions = totalSizes = 0;
    }

    private static long getAverageSize() {
        long denominator = creations + deletions;
        // Integer division. With no samples it returns 0 instead of dividing by zero.
        return denominator == 0 ? 0 : totalSizes / denominator;
    }

    public static String getSizeStatistics() {
        return "Source XML tree statistics: leaf creations " + creations + "  leaf deletions " + deletions + "  average size "
                + getAverageSize();
    }
}

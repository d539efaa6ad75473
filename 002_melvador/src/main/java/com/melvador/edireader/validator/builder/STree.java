package com.melvador.edireader.validator.builder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An addressable, in-memory collection of {@link STreeNode}s.
 */
public class STree extends AbstractSTree {
    /**
     * A special value of fullyPopulatedChildNames indicating that all of the node's children should be considered
     * as fully in-memory, regardless of the actual children present.
     */
    public static final String FULLY_POPULATED_FOR_ALL_CHILDREN = "*";

    /**
     * Indicate whether the iterator returned by findDescendants is repeatable or not.
     */
    final boolean isIterationRepeatable = true;

    STree(PrintStream reportStream) {
        super(reportStream);
    }

    public STree() {
        super(null);
    }

    /**
     * Create the root of this STree, held as the only child of a containing "(tree)" node.
     */
    public STreeNode createRoot(String rootName) {
        // The root sits under a container node so that the first step of an absolute path names
        // the root itself. For example, "/root/a" is resolved as "root/a" from the container.
        treeNodeContainingRoot = new STreeNode("(tree)", null);
        root = new STreeNode(rootName, treeNodeContainingRoot);
        treeNodeContainingRoot.getChildren().add(root);
        return root;
    }

    @Override
    public STreeNode findFirst(String sPath) {
        if (sPath == null)
            return null;
        // Only absolute paths are resolved here; a relative path or null yields null.
        if (sPath.startsWith("/")) {
            String substring = SPathUtil.trimLeadingSlash(sPath);
            return findFirst(substring, treeNodeContainingRoot);
        }
        return null;
    }

    @Override
    public STreeNode findFirst(String sPath, STreeNode referenceNode) {
        if (sPath == null)
            return null;
        if (sPath.startsWith("/")) {
            throw new RuntimeException("findFirst with a reference node requires a relative path instead of " + sPath);
        }

        STreeNode result = null;

        String[] split = sPath.split("/");
        for (String name : split) {
            // Bracket-expression steps are skipped, and each remaining step takes the first child
            // with exactly that name. A step with no match ends the search with null.
            if (SPathUtil.isBracketExpression(name))
                continue;

            result = null;

            for (STreeNode child : referenceNode.getChildren())
                if (name.equals(child.getNodeName())) {
                    referenceNode = child;
                    result = child;
                    break;
                }

            if (result == null)
                return result;
        }

        return result;
    }

    @Override
    public Iterable<STreeNode> findChildren(STreeNode node, String name) {
        List<STreeNode> result = new ArrayList<STreeNode>();
        for (STreeNode child : node.getChildren()) {
            if (name.equals(child.getNodeName()))
                result.add(child);
        }
        return result;
    }

    @Override
    public Iterable<STreeNode> findDescendants(STreeNode node, String relativePath) {
        String prefix = "findDescendants()";
        int slashIndex = relativePath.indexOf('/');
        // A single name returns the direct children with that name and marks that name as fully
        // populated on the node.
        if (slashIndex < 0) {
            Iterable<STreeNode> children = findChildren(node, relativePath);
            markAsFullyPopulated(node, relativePath);
            return children;
        }

        String firstTag = relativePath.substring(0, slashIndex);
        String remainder = relativePath.substring(slashIndex + 1);

        List<STreeNode> result = new ArrayList<STreeNode>();
        // This class returns -1, so the report runs only in an implementation that actually loads
        // nodes.
        int nodeCount = fullyPopulateSubTree(node);

        if (nodeCount > 0)
            report(prefix, "fully populated in-memory subtree of size", nodeCount);
        // For example, "a/b/c" collects every c under every b under every a, in child order.
        for (STreeNode child : findChildren(node, firstTag))
            for (STreeNode d : findDescendants(child, remainder))
                result.add(d);

        markAsFullyPopulated(node, firstTag);
        return result;
    }

    /**
     * Ensure that all the in-memory descendants of the specified start node are fully-populated.
     * In this in-memory class it is a no-op since everything is already in memory.
     *
     * @param startNode the root of an in-memory sub-tree that must be fully loaded
     * @return the number of nodes loaded if this implementation actually loads any, else any negative number
     */
    @Override
    public int fullyPopulateSubTree(STreeNode startNode) {
        return -1;
    }

    /**
     * Return true if the iterator can be repeatable, meaning that iterating a second time
     * will do the same thing iterating the first time.
     *
     * @return true if repeatable, false if not repeatable
     */
    @Override
    public boolean isIterationRepeatable() {
        return isIterationRepeatable;
    }

    /**
     * Every child name is marked as populated by adding the wildcard, and the set is created on
     * first use.
     */
    void markAsFullyPopulated(STreeNode node) {
        Set<String> names = node.getFullyPopulatedChildNames();
        if (names == null) {
            names = new HashSet<String>();
            node.setFullyPopulatedChildNames(names);
        }
        names.add(FULLY_POPULATED_FOR_ALL_CHILDREN);
    }

    private void markAsFullyPopulated(STreeNode node, String childName) {
        Set<String> names = node.getFullyPopulatedChildNames();
        if (names == null) {
            names = new HashSet<String>();
            node.setFullyPopulatedChildNames(names);
        }
        // Once the wildcard is present, individual names add nothing, so they are left out.
        if (!names.contains(FULLY_POPULATED_FOR_ALL_CHILDREN))
            names.add(childName);
    }

    public long census() {
        // Counts the root and all of its descendants, but not the "(tree)" container. createRoot
        // must have been called first.
        int result = 1;

        result += descendants(root);

        return result;
    }

    private int descendants(STreeNode node) {
        int result = 0; // not counting node itself
        List<STreeNode> children = node.getChildren();
        for (STreeNode child : children)
            result += 1 + descendants(child); // counting child node

        return result;
    }

    /**
     * Matches on tag name, while the find methods match on node name.
     */
    public STreeNode getFirstWithinParent(STreeNode parent, String name) {
        for (STreeNode child : parent.getChildren())
            if (child.getTagName().equals(name))
                return child;
        return null;
    }
}

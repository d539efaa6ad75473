package com.melvador.edireader.validator.builder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STree is a utility class to construct and manage a model of the message schema
 * against which messages are validated.
 */
public class STree extends AbstractSTree {

    /**
     * When this appears in a node's fully-populated set, it stands for all child names at once.
     */
    public static final String FULLY_POPULATED_FOR_ALL_CHILDREN = "*";

    /**
     * This is always true for STree.
     */
    final boolean isIterationRepeatable = true;

    STree(PrintStream reportStream) {
        super(reportStream);
    }

    public STree() {
        // No report stream is supplied.
        super(null);
    }

    public STreeNode createRoot(String rootName) {
        // This replaces any earlier root. The "(tree)" wrapper lets an absolute path name the root
        // as its first segment, so "/R/S" matches R under the wrapper and then S under R.
        treeNodeContainingRoot = new STreeNode("(tree)", null);

        root = new STreeNode(rootName, treeNodeContainingRoot);

        treeNodeContainingRoot.getChildren().add(root);
        return root;
    }


    /**
     * Find the first STree node for a given path.
     * The path starts at the top with an absolute path that includes
     * specific names so no need for a reference node.
     *
     * @param sPath an absolute path starting with a '/'.
     * @return the STreeNode for this path, or null if not found or the path is not absolute.
     */
    @Override
    public STreeNode findFirst(String sPath) {
        if (sPath == null)
            return null;

        if (sPath.startsWith("/")) {
            String relativePath = SPathUtil.trimLeadingSlash(sPath);

            return findFirst(relativePath, treeNodeContainingRoot);
        }
        // A path that does not start with '/' is not absolute and yields null here.
        return null;
    }

    /**
     * Find the first STree node for a given path.
     * The path starts at a located reference node so it should
     * be a partial path that does not start with a '/'.
     *
     * @param sPath         a relative path that must not start with a '/'.
     * @param referenceNode a starting reference node for the search
     * @return the STreeNode for this path, or null if not found.
     */
    @Override
    public STreeNode findFirst(String sPath, STreeNode referenceNode) {
        if (sPath == null)
            return null;

        if (sPath.startsWith("/"))
            throw new RuntimeException("findFirst with a reference node requires a relative path instead of " + sPath);

        STreeNode result = null;
        // Bracket segments are skipped, so "a/[2]/b" resolves like "a/b". Only the first child
        // with a matching name is followed, and the search stops with null at the first name that
        // has no match.
        for (String name : sPath.split("/")) {
            if (SPathUtil.isBracketExpression(name))
                continue;

            result = null;
            for (STreeNode child : referenceNode.getChildren()) {
                if (name.equals(child.getNodeName())) {
                    referenceNode = child;
                    result = child;
                    break;
                }
                result = null;
            }
            if (result == null)
                break;
        }

        // A path made only of bracket expressions also returns null.
        return result;
    }

    @Override
    public Iterable<STreeNode> findChildren(STreeNode node, String name) {
        // The result is never null. It is empty when no child matches and keeps the children's
        // order.
        List<STreeNode> result = new ArrayList<>();

        for (STreeNode child : node.getChildren()) {
            if (name.equals(child.getNodeName()))
                result.add(child);
        }

        return result;
    }

    /**
     * Return an iterable over all of the descendants of node that have a name matching
     * relativePath.  The relativePath is an XPath to one descendant match or is the
     * name of a single child.
     *
     * @param node         the node to start searching from
     * @param relativePath an XPath with possibly multiple tokens, or a single child name
     * @return the matching descendants
     */
    @Override
    public Iterable<STreeNode> findDescendants(STreeNode node, String relativePath) {
        // A single name returns the direct children with that name. For "a/b", this collects the b
        // children of every a child of node, recursively.
        final String prefix = "findDescendants()";
        int i = relativePath.indexOf('/');
        if (i < 0) {
            Iterable<STreeNode> children = findChildren(node, relativePath);
            // The child name is marked as fully populated on node after its children have been
            // read.
            markAsFullyPopulated(node, relativePath);
            return children;
        }

        String firstTag = relativePath.substring(0, i);
        String remainder = relativePath.substring(i + 1);

        List<STreeNode> result = new ArrayList<>();

        // STree returns -1 here, so the report line below is never written for this class.
        int nodeCount = fullyPopulateSubTree(node);

        if (nodeCount > 0) {
            report(prefix, "fully populated in-memory subtree of size", nodeCount);
        }

        for (STreeNode child : findChildren(node, firstTag)) {
            for (STreeNode d : findDescendants(child, remainder))
                result.add(d);
        }

        markAsFullyPopulated(node, firstTag);
        return result;
    }

    @Override
    public int fullyPopulateSubTree(STreeNode node) {
        return -1;
    }

    @Override
    public boolean isIterationRepeatable() {
        return isIterationRepeatable;
    }

    void markAsFullyPopulated(STreeNode node) {
        Set<String> names = node.getFullyPopulatedChildNames();
        if (names == null) {
            names = new HashSet<>();
            node.setFullyPopulatedChildNames(names);
        }
        // Adding "*" alone is enough, because it covers every child name.
        names.add(FULLY_POPULATED_FOR_ALL_CHILDREN);
    }

    private void markAsFullyPopulated(STreeNode node, String childName) {
        Set<String> names = node.getFullyPopulatedChildNames();
        if (names == null) {
            names = new HashSet<>();
            node.setFullyPopulatedChildNames(names);
        }
        // Once "*" is present, individual names are not added, since "*" already covers them.
        if (!names.contains(FULLY_POPULATED_FOR_ALL_CHILDREN))
            names.add(childName);
    }

    /**
     * Collect statistics on the number of nodes in the schema tree.
     */
    public long census() {
        // Start with the root
        int result = 1;

        // Counts the root plus all its descendants. For example, a root with two children that
        // each have one child gives 5. The root must exist.
        result += descendants(root);

        return result;
    }

    private int descendants(STreeNode node) {
        // The node itself is not counted, only the nodes below it.
        int result = 0;
        List<STreeNode> children = node.getChildren();
        for (STreeNode child : children) {
            result += 1 + descendants(child);
        }
        return result;
    }

    /**
     * Get the first child of the given parent whose tag name equals name.
     * This returns null with no complaint if no such child is found.
     *
     * @param parent the node whose children are searched
     * @param name   the tag name to look for
     * @return the first matching child, or null
     */
    public STreeNode getFirstWithinParent(STreeNode parent, String name) {
        for (STreeNode child : parent.getChildren()) {
            // This matches on getTagName, while the find methods match on getNodeName.
            if (child.getTagName().equals(name))
                return child;
        }

        return null;
    }
}

package com.melvador.edireader.validator.builder;

import com.melvador.edireader.reporting.ReportProducerImpl;

import java.io.PrintStream;

/**
 * A base class for schema trees. Subclasses set root and treeNodeContainingRoot, and queries see
 * no tree until they do.
 */
public abstract class AbstractSTree extends ReportProducerImpl {

    /**
     * the root element
     */
    STreeNode root;

    /**
     * A tree node containing the root as its only child.
     * This node is convenient for query processing with findFirst,
     * just so it can start at an imagined node /(tree) as if the
     * child is the root.
     */
    STreeNode treeNodeContainingRoot;

    AbstractSTree(PrintStream reportStream) {
        super(reportStream);
    }

    public STreeNode getRoot() {
        return root;
    }

    public STreeNode getTreeNodeContainingRoot() {
        return treeNodeContainingRoot;
    }

    /**
     * Abstract method for finding the first (and usually only) node
     * answering a given path. Paths are normally absolute, starting
     * with the root but this varies slightly by implementation.
     *
     * @param path an absolute path of the form /root/child1/child2, ...
     * @return the schema tree node representing the matching element.
     */
    public abstract STreeNode findFirst(String path);

    /**
     * Returns the first node answering a relative path,
     * starting at a reference node.
     *
     * @param path          a relative path
     * @param referenceNode a reference node
     * @return the first matching STreeNode
     */
    public abstract STreeNode findFirst(String path, STreeNode referenceNode);

    /**
     * Only direct children of node whose name equals name are returned.
     */
    public abstract Iterable<STreeNode> findChildren(STreeNode node, String name);

    public abstract Iterable<STreeNode> findDescendants(STreeNode element, String relativePath);

    /**
     * Returns how many nodes were populated. STree returns -1, and findDescendants reports only a
     * positive count.
     */
    public abstract int fullyPopulateSubTree(STreeNode node);

    public abstract boolean isIterationRepeatable();

    /**
     * dump provides a way to display a schema tree starting at the root.
     */
    public void dump() {
        dump(System.out);
    }

    /**
     * dump provides a way to write the schema tree into an output stream.
     */
    public void dump(PrintStream out) {
        // The root must already exist, or this throws NullPointerException.
        getRoot().dump(out, "");
    }
}

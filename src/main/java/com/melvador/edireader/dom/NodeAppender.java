/*
 * Creates the segment and element nodes for DomTreeBuilder, reading the owner's current
 * transaction and segment fields at each call, so the owner must have opened them first. It
 * extends Task, but run does nothing; the work is done by the three package-private methods.
 */
package com.melvador.edireader.dom;

import com.melvador.common.task.Task;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class NodeAppender
        extends Task {
    private DomTreeBuilder owner;

    NodeAppender(DomTreeBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
    }

    final Node createSegment(String tagName) {
        Element segment = this.owner.transaction.getOwnerDocument().createElement("segment");
        segment.setAttribute("Id", tagName);
        this.owner.transaction.appendChild(segment);
        return segment;
    }

    final void addElement(String tagName, String content) {
        Element e = this.owner.segment.getOwnerDocument().createElement("element");
        this.owner.segment.appendChild(e);
        e.setAttribute("Id", tagName);
        e.appendChild(this.owner.segment.getOwnerDocument().createTextNode(content));
    }

    /**
     * Unlike addElement, this adds no text; the returned node receives subelements from
     * DomTreeBuilder.addComponent.
     */
    final Element addComposite(String tagName) {
        Element e = this.owner.segment.getOwnerDocument().createElement("element");
        this.owner.segment.appendChild(e);
        e.setAttribute("Id", tagName);
        e.setAttribute("Composite", "yes");
        return e;
    }
}

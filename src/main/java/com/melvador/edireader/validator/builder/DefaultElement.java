package com.melvador.edireader.validator.builder;

/**
 * Base of the element nodes of a schema tree: the few DOM Element queries they answer, as for an
 * element without name, parent or children.
 */
public class DefaultElement {

    public String getTagName() {
        return null;
    }

    public String getNodeName() {
        return getTagName();
    }

    public DefaultElement getParentNode() {
        return null;
    }

    public boolean hasChildNodes() {
        return false;
    }
}

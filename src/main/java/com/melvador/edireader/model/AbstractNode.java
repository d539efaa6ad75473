/*
 * Common base for named model nodes: it holds the fixed name and segment flag, plus a description
 * and notes that can be changed later. The notes only show up in toString.
 */
package com.melvador.edireader.model;

public abstract class AbstractNode implements ModelNode {
    private final String name;
    private final boolean segment;
    private String description;
    private String notes;

    protected AbstractNode(String name, boolean isSegment, String description) {
        this.name = name;
        this.segment = isSegment;
        this.description = description;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean isSegment() {
        return this.segment;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public String toString() {
        return "AbstractNode{name='" + this.name + '\'' + ", isSegment=" + this.segment + ", description='" + this.description + '\'' + ", notes='" + this.notes + '\'' + '}';
    }

    public String getBaseName() {
        // Splits on any hyphen, underscore or dot and keeps the first part: "N1_2" gives "N1" and
        // "BGN.01" gives "BGN"; a name with none of these comes back whole.
        String[] parts = this.name.split("[-_.]");
        return parts[0];
    }

    /**
     * The name without its qualification, here the base name: "NM1-1000A" gives "NM1".
     */
    public String getUnqualifiedName() {
        return getBaseName();
    }
}

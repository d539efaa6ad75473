/*
 * Holds one EDI dictionary and document structure: segment definitions, composite and element
 * definitions, code lists, and named group and segment nodes, each in its own map keyed by name or
 * id. Callers fill the maps through the create, add and getOrCreate methods. linkElementTypes,
 * propagateSegmentDescriptions and assignElementTypes then copy descriptions, data types and
 * lengths between those maps, so they need the maps filled first. getTypeCode classifies the
 * finished model, and display prints it.
 */
package com.melvador.edireader.model;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.ambiguity.AmbiguityDetector;
import com.melvador.edireader.util.Strings;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

public final class EdiModel extends SegmentGroup {
    /**
     * Segments from getOrCreateSegment, in insertion order; assignElementTypes and getTypeCode
     * walk these.
     */
    private final Map segments = new LinkedHashMap();
    /**
     * Segments from createSegmentDefinition and linkElementTypes, keyed by name or by composite
     * element id.
     */
    private final Map segmentDefinitions = new LinkedHashMap();
    /**
     * CompositeElements from addComposite; hasComposite and linkElementTypes read this map.
     */
    private final Map compositeDefinitions = new LinkedHashMap();
    /**
     * SegmentGroups from createComposite; getCompositeDefinitions and getComposite read this map,
     * not compositeDefinitions.
     */
    private final Map elementDefinitions = new LinkedHashMap();
    /**
     * ElementDefinitions from addElementDefinition, keyed by element id.
     */
    private final Map elementCodeLists = new LinkedHashMap();
    /**
     * Code lists keyed by id; the TreeMap makes getCodeLists iterate in id order.
     */
    private final Map codeLists = new TreeMap();
    private final Map<String, GroupNode> groupNodes = new LinkedHashMap<>();
    private final Map<String, SegmentNode> segmentNodes = new LinkedHashMap<>();
    private EDIStandard syntax;
    private String version;
    private String docType;

    static {
        LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
    }

    public final int getTypeCode() {
        Collection<CodeList> lists = getCodeLists();
        for (CodeList codeList : lists) {
            // Any code list name with a dot, such as one made by createCodeListName, makes the
            // model TypeII.
            if (codeList.getName().contains(".")) return ModelType.TypeII;
        }
        Collection<ElementDefinition> definitions = this.elementCodeLists.values();
        for (ElementDefinition elementDefinition : definitions) {
            // So does an element definition id containing a dot.
            if (elementDefinition.getId().contains(".")) return ModelType.TypeII;
        }
        Set names = new HashSet();
        Collection<SegmentDefinition> segments = this.segments.values();
        for (SegmentDefinition segment : segments) {
            // Two segments whose names match up to the first underscore also give TypeII: "N1_1"
            // and "N1_2" both reduce to "N1". An underscore at index 0 is left in place.
            String name = segment.getName();
            int underscore = name.indexOf("_");
            if (underscore > 0) {
                name = name.substring(0, underscore);
            }
            if (!names.add(name)) return ModelType.TypeII;
        }
        // Otherwise the result rests on the AmbiguityDetector built over this model: TypeIII when
        // it reports ambiguity, TypeI when it does not.
        return new AmbiguityDetector(this).isAmbiguous() ? ModelType.TypeIII : ModelType.TypeI;
    }

    private EdiModel(String fileName) {
        super(fileName);
    }

    public EdiModel() {
        this("(tree)");
    }

    public final Map<String, SegmentDefinition> getSegments() {
        return this.segments;
    }

    public final Collection getCompositeDefinitions() {
        // Returns the SegmentGroups made by createComposite, not the CompositeElements added
        // through addComposite.
        return this.elementDefinitions.values();
    }

    public final Collection<CodeList> getCodeLists() {
        return this.codeLists.values();
    }

    public final CodeList getCodeList(String name) {
        if (name == null) return null;
        return (CodeList) this.codeLists.get(name);
    }

    public final SegmentDefinition getSegment(String name) {
        return (SegmentDefinition) this.segments.get(name);
    }

    public final Segment getSegmentDefinition(String name) {
        return (Segment) this.segmentDefinitions.get(name);
    }

    public final SegmentGroup getComposite(String name) {
        return (SegmentGroup) this.elementDefinitions.get(name);
    }

    public final SegmentDefinition getOrCreateSegment(String name) {
        // Returns the existing definition if there is one, so repeated calls share one object.
        SegmentDefinition segment = (SegmentDefinition) this.segments.get(name);
        if (segment == null) {
            segment = new SegmentDefinition(name);
            this.segments.put(name, segment);
        }
        return segment;
    }

    public final Segment createSegmentDefinition(String name) {
        Segment segment = new Segment(name);
        // A definition with the same name is replaced, unlike in getOrCreateSegment.
        this.segmentDefinitions.put(name, segment);
        return segment;
    }

    public final void addComposite(CompositeElement composite) {
        this.compositeDefinitions.put(composite.getName(), composite);
    }

    public final boolean hasComposite(String compositeName) {
        return this.compositeDefinitions.containsKey(compositeName);
    }

    public final SegmentGroup createComposite(String name) {
        SegmentGroup existingComposite;
        // Renames until the name is free. "C001" becomes "C001_1", a taken "C001_1" becomes
        // "C001_2", and "X_" becomes "X_1". A suffix of 1000 or more, or one that is not a number,
        // gets "_1" appended, so "X_1000" becomes "X_1000_1".
        while ((existingComposite = (SegmentGroup) this.elementDefinitions.get(name)) != null) {
            int underscore = name.lastIndexOf('_');
            if (underscore > 0) {
                if (name.endsWith("_")) {
                    name = name + "1";
                } else {
                    String suffix = name.substring(underscore + 1);
                    try {
                        int n = Integer.parseInt(suffix);
                        if (n >= 1000) {
                            name = name + "_1";
                        } else {
                            String prefix = name.substring(0, underscore + 1);
                            name = prefix + (n + 1);
                        }
                    } catch (NumberFormatException e) {
                        name = name + "_1";
                    }
                }
            } else {
                // An underscore at index 0 counts as none, so "_A" becomes "_A_1".
                name = name + "_1";
            }
        }
        SegmentGroup composite = new SegmentGroup(name, name);
        this.elementDefinitions.put(composite.getName(), composite);
        return composite;
    }

    public final CodeList createCodeList(String id) {
        CodeList codeList = new CodeList(id, "?description?");
        // An existing list with this id is replaced, and its codes drop out of the model.
        this.codeLists.put(id, codeList);
        return codeList;
    }

    public final void setSyntax(EDIStandard syntax) {
        this.syntax = syntax;
    }

    public final EDIStandard getSyntax() {
        return this.syntax;
    }

    public final String getDocType() {
        return this.docType;
    }

    public final void setDocType(String docType) {
        this.docType = docType;
    }

    public final void addElementDefinition(ElementDefinition element) {
        this.elementCodeLists.put(element.getId(), element);
    }

    public final void linkElementTypes() {
        // For each composite from addComposite, in insertion order, a Segment keyed by the
        // composite's element id is made if absent and given the composite's description.
        for (Object o : this.compositeDefinitions.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            CompositeElement composite = (CompositeElement) entry.getValue();
            String type = composite.getElementId();
            // Under ANSI, the composite registered as "C000" gets no segment.
            if (this.syntax == EDIStandard.ANSI && "C000".equals(entry.getKey())) {
                continue;
            }
            Segment segment = (Segment) this.segmentDefinitions.get(type);
            if (segment == null) {
                segment = new Segment(type);
                this.segmentDefinitions.put(type, segment);
            }
            String compositeDescription = composite.getDescription();
            // A missing description or the placeholder "?desc" leaves the segment's description as
            // it is.
            if (!Strings.isPresent(compositeDescription) || compositeDescription.equals("?desc")) continue;
            segment.setDescription(compositeDescription);
        }
    }

    public final void propagateSegmentDescriptions() {
        Collection<SegmentGroup> composites = getCompositeDefinitions();
        // Only the first child of each group can pass its description up to the group, and only
        // while the group has none.
        for (SegmentGroup composite : composites) {
            Collection<AbstractNode> children = composite.getChildren();
            boolean firstNode = true;
            for (AbstractNode node : children) {
                if (node instanceof SegmentReference) {
                    SegmentReference reference = (SegmentReference) node;
                    SegmentDefinition referencedSegment = reference.getSegment();
                    String unqualifiedDescription = reference.getDescription();
                    // A reference without a real description borrows the referenced segment's
                    // description, when that one is real.
                    if (!hasDescription(unqualifiedDescription)) {
                        String description = referencedSegment.getDescription();
                        if (hasDescription(description)) {
                            reference.setDescription(description);
                        }
                    }
                    if (firstNode && hasDescription(reference.getDescription()) && composite.getDescription() == null) {
                        composite.setDescription(reference.getDescription());
                    }
                }
                // Cleared after the first child of any kind, so a group whose first child is not a
                // SegmentReference never takes a description here.
                firstNode = false;
            }
        }
    }

    /**
     * Null and the default placeholder text both count as no description.
     */
    private static boolean hasDescription(String description) {
        return description != null && !description.equals("{default segment description}");
    }

    public final void assignElementTypes() {
        Collection<SegmentDefinition> segments = this.segments.values();
        for (SegmentDefinition segment : segments) {
            Collection<AbstractElement> segmentElements = segment.getElements();
            for (AbstractElement element : segmentElements) {
                // Composite elements are skipped; only simple elements are typed here.
                if (element.isComposite()) {
                    continue;
                }
                String elementId = element.getElementId();
                ElementDefinition elementDefinition = (ElementDefinition) this.elementCodeLists.get(elementId);
                ElementSpec spec = element.getSpec();
                // When both the spec and the definition exist, the lengths come from the
                // definition.
                if (spec != null && elementDefinition != null) {
                    spec.setMinLength(elementDefinition.getMinLength());
                    spec.setMaxLength(elementDefinition.getMaxLength());
                    // With no code list keyed by the element id, the definition's data type is
                    // used; with one, the type is always ID.
                    DataType dataType = this.codeLists.get(elementId) == null ? elementDefinition.getDataType() : spec.getDataType() == DataType.ID || elementDefinition.getDataType() == DataType.ID ? DataType.ID : DataType.ID;
                    spec.setDataType(dataType);
                }
                String description = element.getDescription();
                // An element keeps its own description when it is usable; otherwise it takes the
                // definition's, if that one is usable.
                if (isUsableDescription(description) || elementDefinition == null) continue;
                description = elementDefinition.getDescription();
                if (!isUsableDescription(description)) continue;
                element.setDescription(description);
            }
        }
    }

    private static boolean isUsableDescription(String description) {
        if (!Strings.isPresent(description)) return false;
        // Text starting with "{" or "?" is placeholder text, such as "?description?" from
        // createCodeList or "?cdesc?" from CompositeElement.
        if (description.startsWith("{") || description.startsWith("?")) return false;
        return true;
    }

    public static String qualify(String segmentName, String elementId, String elementPosition) {
        // Joins three parts with dots: ("N1", "98", "1") gives "N1.98.1".
        return segmentName + '.' + elementId + '.' + elementPosition;
    }

    public final ElementDefinition getElementDefinition(String elementId) {
        return (ElementDefinition) this.elementCodeLists.get(elementId);
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setStandard(EDIStandard standard) {
        setSyntax(standard);
    }

    public final EDIStandard getStandard() {
        return getSyntax();
    }

    public final void setDocumentType(String documentType) {
        setDocType(documentType);
    }

    public final String getDocumentType() {
        return getDocType();
    }

    /**
     * A group with the same name is replaced.
     */
    public final GroupNode createGroupNode(String name, String id) {
        GroupNode groupNode = new GroupNode(name, id);
        this.groupNodes.put(groupNode.getName(), groupNode);
        return groupNode;
    }

    public final GroupNode getGroupNode(String name) {
        return this.groupNodes.get(name);
    }

    public final SegmentNode createSegmentNode(String name) {
        // Unlike createGroupNode, an existing node of this name is returned and kept.
        return this.segmentNodes.computeIfAbsent(name, SegmentNode::new);
    }

    public final SegmentNode getSegmentNode(String name) {
        return this.segmentNodes.get(name);
    }

    public final ElementDefinition getElement(String elementId) {
        return getElementDefinition(elementId);
    }

    public final boolean isComposite(String compositeName) {
        return hasComposite(compositeName);
    }

    /**
     * The name of a code list that applies to an element in one group only: ("top", "BGN-1", "353")
     * gives "top.BGN-1.353".
     */
    public static String createCodeListName(String groupName, String elementName, String elementId) {
        return qualify(groupName, elementName, elementId);
    }

    /**
     * Prints the model to standard output: standard, document type and version, the groups from
     * "top" down with their segments and elements, then the code lists.
     */
    public final void display() {
        System.out.println("EDI model " + getStandard() + " " + getDocumentType() + " version " + getVersion());
        GroupNode top = getGroupNode("top");
        if (top != null) {
            // Without a "top" group, only the header line and the code lists are printed.
            display(top, "");
        }
        for (CodeList codeList : getCodeLists()) {
            System.out.println(codeList);
        }
    }

    private static void display(GroupNode group, String indent) {
        System.out.println(indent + "group " + group.getDisplayName() + occurrences(group) + describe(group.getDescription()));
        // Each nesting level adds four spaces of indent; every node that is not a GroupNode must
        // be a SegmentInGroup, or the cast fails.
        for (AbstractNode node : group.getNodes()) {
            if (node instanceof GroupNode) {
                display((GroupNode) node, indent + "    ");
            } else {
                SegmentInGroup segmentInGroup = (SegmentInGroup) node;
                String description = segmentInGroup.getDescription();
                // A segment still carrying the default description shows its shared segment's
                // description instead.
                if (SegmentNode.DEFAULT_DESCRIPTION.equals(description)) {
                    description = segmentInGroup.getSegment().getDescription();
                }
                System.out.println(indent + "    segment " + segmentInGroup.getName() + occurrences(segmentInGroup) + describe(description));
                for (AbstractElementInSegment element : segmentInGroup.getSegment().getElements()) {
                    display(element, indent + "        ");
                }
            }
        }
    }

    private static void display(AbstractElementInSegment element, String indent) {
        // Not used wins over required; composites print no data type, while simple elements print
        // their expanded data type.
        System.out.println(indent + element.getName() + " (" + element.getElementId() + ")"
                + (element.isNotUsed() ? " not used" : element.isRequired() ? " required" : " optional")
                + (element.isComposite() ? " composite" : ", " + element.getExpandedDataType())
                + describe(element.getDescription()));
        if (element.isComposite()) {
            for (ElementInSegment subElement : ((CompositeElement) element).getElements()) {
                display(subElement, indent + "    ");
            }
        }
    }

    private static String occurrences(Sequenceable node) {
        int max = node.getMaxOccurrences();
        // A maximum of zero or less prints as unbounded.
        return (node.isRequired() ? " required" : " optional") + ", max " + (max > 0 ? String.valueOf(max) : "unbounded");
    }

    private static String describe(String description) {
        // Null gives an empty string, so a line without a description ends after its other
        // details.
        return description == null ? "" : ": " + description;
    }
}

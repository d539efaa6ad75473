/*
 * Builds an EdiModel from its YAML description. SnakeYAML with a SafeConstructor parses the text
 * into plain maps and lists, and load then walks them in a fixed order: header fields first, then
 * the "top" group tree from "contents", then element definitions, then segment layouts with their
 * rules, then code lists, and finally the model's own propagation and linking passes. The order
 * matters because segment elements look up element definitions that must already be registered,
 * and every entry under "segments" must name a segment already created while the contents tree was
 * read. The model is created in the constructor, so every load call fills the same instance from
 * the same reader.
 */
package com.melvador.edireader.model.yaml;

import com.melvador.edireader.model.DataType;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementDefinition;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.model.SegmentReference;
import com.melvador.edireader.model.SegmentDefinition;
import com.melvador.edireader.model.CompositeElement;
import com.melvador.edireader.model.rules.ConditionRule;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.Strings;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * YamlModelLoader is used to read the yaml form of the EDI model.
 * The in-memory model instance is constructed from its description.
 */
public final class YamlModelLoader {

    /**
     * Created once per loader; load fills this instance and returns it.
     */
    private final EdiModel model;

    /**
     * Source text consumed by load.
     */
    private Reader load;

    public YamlModelLoader(Reader reader) {
        load = reader;
        model = new EdiModel();
    }

    public YamlModelLoader(String content) {
        this(new StringReader(content));
    }

    public EdiModel load() {
        Yaml yaml = new Yaml(new SafeConstructor());
        // The root is cast to a map unchecked, so the YAML must have a mapping at its top level.
        Map<String, Object> document = (Map<String, Object>) yaml.load(load);

        String standardName = (String) document.get("standard");
        model.setSyntax(EDIStandard.fromName(standardName));

        model.setDescription((String) document.get("description"));
        // String.valueOf turns a numeric YAML value such as 4010 into "4010", but it also turns a
        // missing key into the text "null".
        model.setVersion(String.valueOf(document.get("version")));
        model.setDocType(String.valueOf(document.get("type")));
        String notes = (String) document.get("notes");
        if (Strings.hasContent(notes)) {
            model.setNotes(notes);
        }

        // The root group is named "top" and is created before contents are loaded, so nested loops
        // can name it as their target.
        SegmentGroup top = model.createComposite("top");
        loadContents(top, (List<Map<String, Object>>) document.get("contents"));

        // "elements" and "segments" are iterated without a null check, so both keys must be
        // present.
        for (Map<String, Object> element : (List<Map<String, Object>>) document.get("elements")) {
            String id = getString(element, "id");
            Object type = element.get("type");
            // DataType.valueOf also throws IllegalArgumentException if the text matches no
            // constant.
            if (type == null) throw new RuntimeException("missing data type for id " + id);
            DataType dataType = DataType.valueOf(type.toString());
            int minLength = 0;
            // Lengths default to 0 when absent, and other values are cast to Integer, so a quoted
            // number raises ClassCastException.
            Object minObject = element.get("minimumLength");
            if (minObject != null) {
                minLength = (Integer) minObject;
            }
            int maxLength = 0;
            Object maxValue = element.get("maximumLength");
            // "unlimited" leaves maxLength at 0, the same value as an absent maximum.
            if (maxValue != null && !("unlimited".equals(maxValue))) {
                maxLength = (Integer) maxValue;
            }
            ElementDefinition elementDefinition = new ElementDefinition(id, dataType, minLength, maxLength);
            Object description = element.get("description");
            if (description instanceof String) {
                elementDefinition.setDescription((String) description);
            }
            model.addElementDefinition(elementDefinition);
        }

        for (Map<String, Object> segment : (List<Map<String, Object>>) document.get("segments")) {
            final String name = getString(segment, "name");
            SegmentDefinition segmentDefinition = model.getSegment(name);
            // Segments come into existence only through references in the contents tree, so a
            // layout for a segment never referenced fails here.
            if (segmentDefinition == null)
                throw new RuntimeException("YAML model internally inconsistent with regard to segment " + name);
            applyDescription(segment, segmentDefinition);

            for (Map<String, Object> element : (List<Map<String, Object>>) segment.get("elements")) {
                final String elementName = getString(element, "name");
                // The display name is rebuilt from the part before '-' and the part after it, with
                // the latter passed through Strings.zeroPad at width 2.
                final String fullName = ElementIds.head(elementName, '-') + "-" + Strings.zeroPad(ElementIds.tail(elementName, '-'), 2);
                Object notUsedObject = element.get("notUsed");
                final boolean notUsed = notUsedObject != null && (Boolean) notUsedObject;
                // An unused position still takes a slot with a null id and required false, so
                // later elements keep their positions; it is marked complete and skips all type
                // handling.
                if (notUsed) {
                    ElementInSegment unused = segmentDefinition.addSimpleElement(fullName, null, false);
                    unused.markComplete(true);
                    continue;
                }

                Object requiredObject = element.get("required");
                // Elements are required unless "required: false" is given.
                final boolean required = requiredObject == null || (Boolean) requiredObject;
                Object maximumOccurs = element.get("maxOccurrences");
                // -1 means no explicit repeat; a non-numeric string such as "unlimited" also
                // leaves it at -1.
                int repeat = -1;
                if (maximumOccurs instanceof String) {
                    try {
                        repeat = Integer.parseInt((String) maximumOccurs);
                    } catch (NumberFormatException e) {
                        // not an integer
                    }
                } else if (maximumOccurs instanceof Integer) {
                    repeat = (Integer) maximumOccurs;
                }
                final String id = getString(element, "id");
                List<Map<String, Object>> subElements = (List<Map<String, Object>>) element.get("subElements");
                if (subElements == null || subElements.isEmpty()) {
                    ElementInSegment simpleElement = segmentDefinition.addSimpleElement(fullName, id, required);
                    applyDescription(element, simpleElement);
                    // Only counts above 1 are applied, so 1, 0 and -1 leave the node's default
                    // repeat count.
                    if (repeat > 1) simpleElement.setRepeatCount(repeat);
                    // A definition qualified by the element name takes precedence over the plain id
                    String qualifiedId = id + "." + elementName;
                    // Example: id "66" with name "N1-03" first looks up "66.N1-03", then "66".
                    ElementDefinition definition = model.getElementDefinition(qualifiedId);
                    if (definition == null) definition = model.getElementDefinition(id);
                    // Unlike composite components, a simple element without a definition is
                    // accepted and keeps no data type or lengths.
                    if (definition != null) {
                        simpleElement.setDataType(definition.getDataType());
                        simpleElement.setMinLength(definition.getMinLength());
                        simpleElement.setMaxLength(definition.getMaxLength());
                    }
                } else {
                    int elementNumber = ElementIds.elementNumber(fullName);
                    // The composite is keyed by the segment's base name and the element number
                    // taken from the padded name, and it is also registered in the model as a
                    // composite.
                    final CompositeElement compositeElement = segmentDefinition.addCompositeElement(segmentDefinition.getBaseName(), elementNumber, id);
                    compositeElement.setRequired(required);
                    applyDescription(element, compositeElement);
                    if (repeat > 1) compositeElement.setRepeatCount(repeat);
                    model.addComposite(compositeElement);
                    for (Map<String, Object> subElement : subElements) {
                        String elementId;
                        final String subName = getString(subElement, "name");
                        String position = ElementIds.tail(subName, '-');
                        final ElementInSegment component = compositeElement.addElement(ElementIds.head(subName, '-'),
                                "?subElementId", Integer.parseInt(position));
                        component.setElementId(elementId = getString(subElement, "id"));
                        Object componentRequired = subElement.get("required");
                        component.setRequired(componentRequired == null || (Boolean) componentRequired);
                        applyDescription(subElement, component);
                        // Components, unlike simple elements, must have a registered definition,
                        // and loading stops otherwise.
                        ElementDefinition subElementDefinition = model.getElementDefinition(elementId);
                        if (subElementDefinition == null)
                            throw new RuntimeException("Internal error: unable to getElement(" + elementId + ") from EDI model");
                        component.setDataType(subElementDefinition.getDataType());
                        component.setMinLength(subElementDefinition.getMinLength());
                        component.setMaxLength(subElementDefinition.getMaxLength());
                    }
                    List<String> rules = (List<String>) element.get("rules");
                    if (Strings.hasContent(rules)) {
                        // Composite rules are stored on a segment definition named by the
                        // composite's id, created on first use.
                        SegmentDefinition compositeDefinition = model.getSegmentDefinition(id);
                        if (compositeDefinition == null) compositeDefinition = model.createSegmentDefinition(id);
                        for (String rule : rules) {
                            compositeDefinition.addCodeRule(ConditionRule.parse(rule));
                        }
                    }
                }
            }

            Object rules = segment.get("rules");
            // Segment rules are optional; each one is parsed into a ConditionRule as it is read.
            if (rules != null) {
                for (String rule : (List<String>) rules) {
                    segmentDefinition.addCodeRule(ConditionRule.parse(rule));
                }
            }
        }

        List<Map<String, Object>> codeLists = (List<Map<String, Object>>) document.get("codeLists");
        // Code lists are optional, unlike elements and segments.
        if (codeLists != null) for (Map<String, Object> codeListInYaml : codeLists) {
            final CodeList codeList = model.createCodeList(getString(codeListInYaml, "name"));
            Object descriptionObject = codeListInYaml.get("description");
            if (descriptionObject != null) codeList.setDescription(descriptionObject.toString());
            Object codesObject = codeListInYaml.get("codes");
            if (codesObject != null) {
                for (Object codeObject : (List<Object>) codesObject) {
                    // Bare codes get a null description.
                    if (codeObject instanceof String || codeObject instanceof Integer) {
                        codeList.addCode(String.valueOf(codeObject), null);
                    } else if (codeObject instanceof Map) {
                        Map<String, Object> codeMap = (Map<String, Object>) codeObject;
                        // A map code with no description key gets the text "null" through
                        // String.valueOf.
                        codeList.addCode(String.valueOf(codeMap.get("code")), String.valueOf(codeMap.get("description")));
                    } else {
                        // Example: a YAML value of 1.5 is parsed as a Double and rejected here.
                        throw new RuntimeException("code value expected to be String, Integer, or Map instead of " + codeObject.getClass().getName());
                    }
                }
            }
        }
        // These passes run only after every element, segment and code list is loaded.
        model.propagateSegmentDescriptions();
        model.assignElementTypes();
        model.linkElementTypes();
        return model;
    }

    /*
     * Recursively process the contents of a loop, or the contents of the top level of the document
     */
    private void loadContents(SegmentGroup loop, List<Map<String, Object>> contents) {
        // Holds the last segment reference in this loop, used to detect two adjacent references
        // with the same base name.
        SegmentReference previous = null;
        for (Map<String, Object> segment : contents) {
            AbstractNode node;
            Object name = segment.get("segment");
            if (name == null) {
                // A loop entry, or an entry with neither key, breaks adjacency between the
                // segments before and after it.
                previous = null;
                Object loopName = segment.get("loop");
                // Entries with neither "segment" nor "loop" are skipped, including their
                // description and occurrence settings.
                if (loopName == null) continue;
                final SegmentGroup group = model.createComposite(loopName.toString());
                // Each loop records its enclosing group's name as its target, giving a path back
                // up to "top".
                group.setTargetName(loop.getName());
                loop.addChild(group);
                node = group;
                // Recursion builds nested loops depth-first before the loop's own description and
                // occurrences are applied.
                loadContents(group, (List<Map<String, Object>>) segment.get("contents"));
            } else {
                final String segmentName = name.toString();
                // getOrCreateSegment creates the segment on its first reference, which is what the
                // later "segments" section relies on.
                SegmentReference reference = new SegmentReference(model.getOrCreateSegment(segmentName), "1");
                final String baseName = ElementIds.prefix(segmentName, '_');
                // When two adjacent references share a base name, both are marked omitted; in a
                // run of three, the middle one is marked twice.
                if (previous != null)
                    if (baseName.equals(previous.getBaseName())) {
                        reference.markOmitted(true);
                        previous.markOmitted(true);
                    }
                previous = reference;
                node = reference;
                loop.addChild(reference);
            }
            String description = getString(segment, "description");
            if (Strings.hasContent(description)) node.setDescription(description);
            Object required = segment.get("required");
            // Nodes are required unless "required: false" is given.
            node.setRequired(required == null || (Boolean) required);
            Object maxOccurs = segment.get("maxOccurrences");
            // An absent value means one occurrence, "unlimited" is stored as 0, and an integer is
            // used as given; any other value leaves the repeat count untouched.
            if (maxOccurs == null) {
                node.setRepeatCount(1);
            } else if ("unlimited".equals(maxOccurs)) {
                node.setRepeatCount(0);
            } else if (maxOccurs instanceof Integer) {
                node.setRepeatCount((Integer) maxOccurs);
            }
        }
    }

    /**
     * Null, non-string and empty descriptions are ignored, so an existing description is never
     * cleared.
     */
    private static void applyDescription(Map<String, Object> container, AbstractNode node) {
        Object descObject = container.get("description");
        String description;
        if (descObject instanceof String && Strings.hasContent(description = (String) descObject)) {
            node.setDescription(description);
        }
    }

    /**
     * Returns null for a missing key; otherwise String.valueOf, so a numeric id such as 66 becomes
     * "66".
     */
    private static String getString(Map<String, Object> element, String key) {
        Object nameObject = element.get(key);
        return nameObject == null ? null : String.valueOf(nameObject);
    }
}

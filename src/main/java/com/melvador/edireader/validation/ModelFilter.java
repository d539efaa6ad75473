/*
 * Rewrites the SAX event stream of a parsed EDI document using a transaction model taken from the
 * registry. An interchange start records the standard and a group or transaction start records the
 * version. Each transaction start picks the model and a cursor class for its type, and for ANSI it
 * also builds an ST segment. Each segment start asks the cursor to match the segment against
 * look-ahead rules from the wrapped parent, closes and opens loop elements to suit, and resolves a
 * SegmentDefinition kept in a field. Later element and sub-element starts read that field to add
 * descriptions, dictionary ids and code meanings, and a transaction end closes the loops still
 * open.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.XMLTags;
import com.melvador.edireader.sax.loop.filter.FilterBase;
import com.melvador.edireader.sax.loop.filter.InvalidSequenceException;
import com.melvador.edireader.elaborator.sax.model.XmlTagType;
import com.melvador.edireader.sax.loop.filter.MatchResult;
import com.melvador.edireader.sax.loop.filter.Mismatch;
import com.melvador.edireader.error.segment.DottedName;
import com.melvador.edireader.model.AbstractElement;
import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.CompositeElement;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.ElementCode;
import com.melvador.edireader.model.ModelType;
import com.melvador.edireader.model.SegmentDefinition;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.model.SegmentReference;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.sax.QueuedItem;
import com.melvador.edireader.util.sax.QueuedStartItem;
import com.melvador.edireader.util.sax.LookAheadXMLFilter;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Filters the SAX events received from an EDI parser, using a transaction model
 * to add descriptions to segments and elements and to group segments into loops.
 */
public final class ModelFilter extends FilterBase {

    private EdiModel transactionModel;
    // cursor for the current transaction
    private SequentialParser cursor;
    /**
     * Numbers the segments of the current transaction from 1; reset to 0 at each transaction start
     * and incremented before each segment, including the ST segment built for ANSI.
     */
    private int segmentPosition;
    private final EdiModelRegistry modelRegistry;
    /**
     * Set to true in the constructor and never changed, so addDescription and the dictionaryId
     * attribute are always active.
     */
    private final boolean descriptionsEnabled;
    private XMLTags settings = DefaultXMLTags.getInstance();
    /**
     * True while a model is in use for the current transaction; SEGMENT, ELEMENT and SUB_ELEMENT
     * handling is skipped when false. Before any transaction it starts as descriptionsEnabled.
     */
    private boolean modelFound;    // whether the model is found for the transaction
    private String standardName;
    /**
     * Set from the prefix of the interchange's standard attribute; ansi triggers the built ST
     * segment and edifact makes the transaction's Version and Release the model version.
     */
    private boolean ansi;
    private boolean edifact;
    /**
     * Version passed to the model lookup; for EDIFACT, Version and Release are concatenated, e.g.
     * "D" and "96A" give "D96A".
     */
    private String version;
    /**
     * The model's type code, or 0 without a model; it chooses the cursor class and, at segment
     * start, how an Id the cursor did not place is resolved.
     */
    private int modelType;
    /**
     * The parent set by setParent, wrapped in a LookAheadXMLFilter unless it is one. While null,
     * buildSegmentList adds no child rules.
     */
    private LookAheadXMLFilter childReader;
    /**
     * Definition resolved by the last segment start, or a placeholder built from its Id; ELEMENT
     * events look their position up in it.
     */
    private SegmentDefinition segmentNode;
    /**
     * Element definition found by the last ELEMENT event; SUB_ELEMENT events read it, and a null
     * or non-composite one gives no sub-element description.
     */
    private AbstractElement element;

    static {
        LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
    }

    /**
     * The registry is the only source of models; no transaction model exists until the first
     * transaction start.
     */
    public ModelFilter(EdiModelRegistry modelRegistry) {
        this.modelRegistry = modelRegistry;
        transactionModel = null;
        descriptionsEnabled = true;
        modelFound = descriptionsEnabled;
    }

    @Override
    public final void setParent(XMLReader parent) {
        // Makes sure the parent is a LookAheadXMLFilter so buildSegmentList can read upcoming
        // events; one that already is gets reused instead of wrapped again.
        if (!(parent instanceof LookAheadXMLFilter))
            parent = childReader = new LookAheadXMLFilter(parent);
        else
            childReader = (LookAheadXMLFilter) parent;
        super.setParent(parent);
    }

    @Override
    public final void startElement(String ns, String name, String qName, EDIAttributes atts) throws SAXException {
        // While pass stays true the event is forwarded once at the end of the method, with qName
        // as its value; branches that emit their own output clear it.
        boolean pass = true;
        String segmentName = null;
        // The Id attribute of whatever element is starting: a segment tag at SEGMENT, an element
        // reference at ELEMENT.
        String transactionSetIdCode = atts.getValue("Id");

        switch (XmlTagType.fromName(name)) {

            case INTERCHANGE:
                // The standard attribute must be present, since a null value throws at startsWith.
                standardName = atts.getValue(settings.getStandard());
                ansi = standardName.startsWith("ANSI");
                edifact = standardName.startsWith("EDIFACT");
                break;

            case GROUP:
                if (ansi)
                    version = atts.getValue("StandardVersion");
                else if (edifact)
                    version = atts.getValue("StandardVersion");
                break;

            case TRANSACTION:
                String typeId = atts.getValue("DocType");
                if (edifact)
                    version = atts.getValue("Version") + atts.getValue("Release");
                // the previous transaction's model is passed along to the lookup
                transactionModel = EdiModelRegistry.chooseModel(typeId, version, transactionModel, modelRegistry);
                if (transactionModel == null) {
                    modelFound = false;
                    modelType = 0;
                }
                else {
                    modelFound = descriptionsEnabled;
                    modelType = transactionModel.getTypeCode();
                }

                // Each known type code gets its own cursor class, and the model's description goes
                // on the transaction element.
                if (modelFound) {
                    switch (modelType) {
                        case ModelType.TypeI:
                            cursor = new SequentialParser(transactionModel);
                            break;
                        case ModelType.TypeII:
                            cursor = new CodeListParser(transactionModel);
                            break;
                        case ModelType.TypeIII:
                            cursor = new LookAheadValidator(transactionModel);
                            break;
                    }
                    addDescription(atts, transactionModel.getDescription());
                }
                // Numbering restarts here, so the first segment of the transaction gets position
                // 1.
                segmentPosition = 0;
                if (modelFound && !transactionModel.getDocType().equals(atts.getValue("DocType"))) {
                }
                // The transaction element is opened here and pass is cleared so it is not opened
                // again below, because the ST segment must follow it.
                super.openElement(ns, name, atts);
                pass = false;
                // ANSI transactions get an ST segment built from the transaction attributes: ST01
                // the document type, ST02 the control number, and ST03 the version only when that
                // attribute has text. It takes position 1, so the first real segment is numbered
                // 2.
                if (ansi) {
                    // emit the ST segment from the transaction's attributes
                    String headerNs = "";
                    EDIAttributes headerAtts = new EDIAttributes();
                    headerAtts.setAttribute("Id", "ST");
                    addDescription(headerAtts, "Transaction Set Header");
                    headerAtts.setAttribute("position", ++segmentPosition);
                    super.openElement(headerNs, "segment", headerAtts);
                    // The same attribute set is cleared and reused for each element.
                    headerAtts.clear();
                    headerAtts.setAttribute("Id", "ST01");
                    addDescription(headerAtts, "Transaction Set ID");
                    super.openElement(headerNs, "element", headerAtts);
                    super.addValue(atts.getValue(settings.getDocumentType()));
                    super.closeElement(headerNs, "element");
                    headerAtts.clear();
                    headerAtts.setAttribute("Id", "ST02");
                    addDescription(headerAtts, "Transaction Set Control Number");
                    super.openElement(headerNs, "element", headerAtts);
                    super.addValue(atts.getValue(settings.getControl()));
                    super.closeElement(headerNs, "element");
                    String transactionVersion = atts.getValue(settings.getVersion());
                    if (Strings.hasText(transactionVersion)) {
                        headerAtts.clear();
                        headerAtts.setAttribute("Id", "ST03");
                        addDescription(headerAtts, "Transaction Version");
                        super.openElement(headerNs, "element", headerAtts);
                        super.addValue(transactionVersion);
                        super.closeElement(headerNs, "element");
                    }
                    super.closeElement(headerNs, "segment");
                }
                break;

            case SEGMENT:
                Set<SegmentDefinition> segmentMatches;
                MatchResult matchResult = null;
                if (modelFound) {
                    // The candidate rules are the header rule, if any, followed by the parent's
                    // look-ahead items; the cursor matches the segment Id against them and moves
                    // its place in the model.
                    List<QueuedItem> possibleRules = buildSegmentList();
                    matchResult = cursor.matchChild(transactionSetIdCode, possibleRules);

                    // lookup the description for display
                    SegmentGroup currentSegment = cursor.currentSegment();
                    // The first segment child of the cursor's current group whose base name equals
                    // the Id supplies a display name, which later takes precedence over the
                    // definition's own description.
                    Collection<AbstractNode> nodesInGroupCopy = currentSegment.getChildren();

                    for (AbstractNode node : nodesInGroupCopy) {
                        if (node.isSegment() && transactionSetIdCode.equals(node.getBaseName())) {
                            segmentName = node.getDescription();
                            break;
                        }
                    }
                }
                // Cleared so that the previous segment's definition is never carried over.
                segmentNode = null;
                if (matchResult != null) {

                    // Loops due to be closed are closed at once and the result is rebuilt with a
                    // count of 0, so the later sync step does not close them again.
                    if (matchResult.getCount() > 0) {
                        // a positive closeCount represents the number of close group elements
                        int closeCount = matchResult.getCount();
                        while (closeCount > 0) {
                            super.closeElement(ns, XmlTagType.LOOP.getTagName());
                            closeCount--;
                        }
                        // the loops are closed now
                        matchResult = new MatchResult(0, matchResult.getNode(), matchResult.isRepeating());
                    }
                    // A matched node gives a lookup key of Id, a dash and the node's base name,
                    // e.g. Id N1 with base name 0100 gives N1-0100.
                    AbstractNode node = matchResult.getNode();
                    // there is a matching item in the model hierarchy
                    if (node != null) {
                        String targetId = transactionSetIdCode + "-" + node.getBaseName();
                        segmentNode = transactionModel.getSegment(targetId);
                    }
                }

                if (modelFound) {
                    // check if there is a match for the particular segment among the segments by Id
                    if (segmentNode == null) {
                        String targetId = transactionSetIdCode + "-" + cursor.currentSegment().getBaseName();
                        segmentNode = transactionModel.getSegment(targetId);
                    }

                    if (segmentNode == null) {
                        segmentNode = transactionModel.getSegment(transactionSetIdCode);

                        if (segmentNode == null) {

                            if (modelType == ModelType.TypeI) {
                                // could be a variant Id
                                for (SegmentDefinition candidate : transactionModel.getSegments().values()) {
                                    if (ElementIds.stripSuffix(candidate.getName(), '_').equals(transactionSetIdCode)) {
                                        segmentNode = candidate;
                                        break;
                                    }
                                }
                            }
                            else if (matchResult == null || (matchResult.getNode() == null && !(matchResult instanceof Mismatch))) {
                                // look for other possible segments
                                segmentNode = cursor.getSegments();
                                SegmentGroup context = cursor.currentSegment();

                                // check if we have any alternates with same name
                                segmentMatches = findSegmentNodes(context, transactionSetIdCode);
                                if (segmentMatches.size() > 1) {
                                    // Validate against data context to see if the data values are valid for the particular segment type.
                                    Map validElements = CodeListParser.buildCodeMap(transactionSetIdCode, buildSegmentList());

                                    if (!CodeListParser.validateData(segmentNode, transactionModel, validElements)) {
                                        // use the first potential segment that validates for the data context
                                        segmentMatches = findSegmentNodes(context, transactionSetIdCode);
                                        for (SegmentDefinition candidateNode : segmentMatches) {
                                            if (CodeListParser.validateData(candidateNode, transactionModel, validElements)) {
                                                segmentNode = candidateNode;
                                                break;
                                            }
                                        }
                                    }
                                }

                            }
                            else {

                                // find all segments in the model with the name from the current node
                                List<SegmentDefinition> possibleSegments = new ArrayList<SegmentDefinition>();
                                for (SegmentDefinition candidate : transactionModel.getSegments().values()) {
                                    if (ElementIds.stripSuffix(candidate.getName(), '_').equals(transactionSetIdCode)) {
                                        possibleSegments.add(candidate);
                                    }
                                }
                                if (possibleSegments.isEmpty()) {
                                    segmentNode = null; // not found
                                }
                                else if (possibleSegments.size() == 1) {
                                    segmentNode = possibleSegments.get(0); // a single possibility
                                }
                                else {
                                    // more than one possible
                                    boolean mismatchPending = (matchResult instanceof Mismatch);
                                    if (matchResult == null || mismatchPending) {
                                        // examine the group children and choose the first segment whose base name matches
                                        boolean possibleSegmentChosen = false;
                                        Collection<AbstractNode> siblings = cursor.currentSegment().getChildren();
                                        for (AbstractNode node : siblings) {
                                            if (node.isSegment()) {
                                                String nodeName = ((SegmentReference) node).getName();
                                                if (ElementIds.stripSuffix(nodeName, '_').equals(transactionSetIdCode)) {
                                                    segmentNode = ((SegmentReference) node).getSegment();
                                                    possibleSegmentChosen = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!possibleSegmentChosen)
                                            segmentNode = null;
                                    }
                                    else {
                                        // group table transition
                                        SegmentGroup node = (SegmentGroup) matchResult.getNode();
                                        // the received segment must be the first segment of the group
                                        String firstSegmentName = node.getFirstSegment().getName();
                                        boolean possibleSegmentChosen = false;
                                        for (SegmentDefinition candidate : possibleSegments) {
                                            if (firstSegmentName.equals(candidate.getName())) {
                                                segmentNode = candidate;
                                                possibleSegmentChosen = true;
                                                break;
                                            }
                                        }
                                        if (!possibleSegmentChosen)
                                            throw new RuntimeException("Internal error: no suitable first segment candidate for SegmentNode " +
                                                    transactionSetIdCode + " in a type II model");
                                    }
                                }
                            }
                        }
                    }

                    // Every segment in the transaction is numbered, matched or not. An unmatched
                    // one gets the display name or "unknown", plus a placeholder SegmentDefinition that
                    // later ELEMENT events can read.
                    if (segmentNode == null) {
                        segmentPosition++;
                        atts.setAttribute("position", segmentPosition);
                        addDescription(atts, Strings.hasText(segmentName) ? segmentName : "unknown");
                        // the segment is passed on unchanged
                        segmentNode = new SegmentDefinition(transactionSetIdCode);
                    }
                    else { // segmentNode non-null
                        // A resolved segment also records its model name; its description is the
                        // group child's name found earlier when that has text, else the
                        // definition's own.
                        segmentPosition++;
                        atts.setAttribute("position", segmentPosition);
                        atts.setAttribute("nameInModel", segmentNode.getName());
                        addDescription(atts, Strings.hasText(segmentName) ? segmentName : segmentNode.getDescription());
                        if (matchResult != null) { // sync the tables
                            int closeCount = matchResult.getCount();
                            while (closeCount > 0) {
                                super.closeElement(ns, XmlTagType.LOOP.getTagName());
                                closeCount--;
                            }
                            // Unless the result is a Mismatch, a matched node opens a loop element
                            // with the node's name and description; a repeating node first opens
                            // an enclosing loop whose Id is qualifier 1 of the node's dotted name,
                            // so two loop elements open.
                            if (!(matchResult instanceof Mismatch)) {
                                AbstractNode node = matchResult.getNode();
                                if (node != null) {
                                    String nodeName = node.getName();
                                    if (matchResult.isRepeating()) {
                                        EDIAttributes atts2 = new EDIAttributes();
                                        atts2.setAttribute("Id", new DottedName(nodeName).getQualifier(1));
                                        super.openElement(ns, XmlTagType.LOOP.getTagName(), atts2);

                                    }
                                    EDIAttributes atts2 = new EDIAttributes();
                                    atts2.setAttribute("Id", nodeName);
                                    addDescription(atts2, matchResult.getNode().getDescription());
                                    super.openElement(ns, XmlTagType.LOOP.getTagName(), atts2);
                                }
                            }
                        }
                    }
                }
                break;

            case ELEMENT:
                if (modelFound) {
                    String elementDescription;
                    String elementId;
                    // The position is the Id's last two digits, e.g. N104 gives 4, looked up in
                    // the current definition or in the placeholder made for an unresolved segment.
                    element = segmentNode.getElementAt(parseLastTwoDigits(transactionSetIdCode));
                    if (element == null) {
                        // element position not defined in the model
                        elementDescription = "unknown";
                        elementId = "unknown";
                    }
                    else { // an ordinary one defined as expected
                        elementId = element.getElementId();
                        // A code list keyed by the element's dictionary Id maps the element value,
                        // passed in qName, to a meaning, which is added as codeValueDescription
                        // when it has text.
                        CodeList codeList = transactionModel.getCodeList(elementId);
                        if (codeList != null) {
                            ElementCode code = codeList.getCode(qName);
                            if (code != null) {
                                String meaning = code.getMeaning();
                                if (Strings.hasText(meaning))
                                    atts.setAttribute("codeValueDescription", meaning);
                            }
                        }
                        elementDescription = element.getDescription();
                    }
                    addDescription(atts, elementDescription);
                    // dictionaryId is the model's element Id, or "unknown" when the position is
                    // not in the definition.
                    if (descriptionsEnabled)
                        atts.setAttribute("dictionaryId", elementId);

                    // When the model has a composite under the two parts of the Id joined by a
                    // dash and the element carries its value directly, the value is rewrapped as
                    // sub-element 1 of a composite element; pass is cleared because the element
                    // was already opened here.
                    if (transactionModel.hasComposite(ElementIds.firstPart(transactionSetIdCode) + "-" + ElementIds.secondPart(transactionSetIdCode))) {
                        if (Strings.hasText(qName)) {// composite Id de-normalized
                            atts.setAttribute("Composite", "yes");
                            // make like this were actually normalized
                            super.openElement(ns, name, atts);
                            EDIAttributes atts2 = new EDIAttributes();
                            atts2.setAttribute("Sequence", "1");
                            super.openElement(ns, "subelement", atts2);
                            super.addValue(qName);
                            super.closeElement(ns, name);
                            pass = false;
                        }
                    }
                }
                break;

            case SUB_ELEMENT:
                if (modelFound) {
                    // A missing or non-numeric Sequence attribute raises InvalidSequenceException
                    // even when no parent element is known.
                    String sequence = atts.getValue("Sequence");
                    int position = 0;
                    try {
                        position = Integer.parseInt(sequence);
                    }
                    catch (NumberFormatException e) {
                        throw new InvalidSequenceException("Non-numeric sequence attribute: " + sequence);
                    }
                    AbstractNode subElement;
                    // Only sub-elements of a composite element get a description, looked up by
                    // their sequence number; an unknown or simple parent leaves the attributes as
                    // they are.
                    if (element == null) {
                        // no parent element to validate against
                    }
                    else if (element instanceof CompositeElement) {
                        CompositeElement compositeElement = (CompositeElement) element;
                        subElement = compositeElement.getElement(position);
                        if (subElement != null) {
                            addDescription(atts, subElement.getDescription());
                        }
                    }
                }
                break;
        }
        // Default path: forward the start with any attributes added above, and pass qName on as
        // the element's value.
        if (pass) {
            super.openElement(ns, name, atts);
            super.addValue(qName);
        }
    }

    /**
     * Collects the definitions of the first contiguous run of segment children of the group whose
     * base name equals segmentName; the scan stops at the first other child after a match, so a
     * later run with the same name is ignored. The LinkedHashSet keeps model order and drops
     * repeated definitions, and no match gives an empty set.
     */
    private static Set<SegmentDefinition> findSegmentNodes(SegmentGroup group, String segmentName) {
        Set<SegmentDefinition> result = new LinkedHashSet<>();

        boolean possibleSegmentChosen = false;
        Collection<AbstractNode> list = group.getChildren();
        for (AbstractNode node : list) {
            if (node.isSegment() && segmentName.equals(node.getBaseName())) {
                possibleSegmentChosen = true;
                SegmentDefinition nodeSegment = ((SegmentReference) node).getSegment();
                result.add(nodeSegment);
            }
            else if (possibleSegmentChosen)
                break;// contiguous segments with same base name
        }

        return result;
    }

    /**
     * The header rule gets counts of 0 and 0 and carries the header description as data; the list
     * is empty when there is no header and no parent has been set.
     */
    private List buildSegmentList() {// the header rule, if any, followed by the child reader's rules
        List possibleRules = new ArrayList<QueuedItem>();
        if (hasHeader()) {
            EDIAttributes headerAtts = headerAttributes();
            String headerDescription = headerDescription();
            String headerCategory = headerCategory();
            String headerTag = headerName();
            // create a single rule for the header
            QueuedStartItem headerRule = new QueuedStartItem(headerCategory, headerTag, headerTag, headerAtts, 0, 0);
            headerRule.addData(headerDescription);
            possibleRules.add(headerRule);
        }
        if (childReader != null)
            possibleRules.addAll(childReader.lookAhead());
        return possibleRules;
    }

    @Override
    public final void endElement(String ns, String name) throws SAXException {
        // A transaction end under a model closes as many loop elements as the cursor's depth so
        // the output nests correctly, then drops the cursor; every end event is then forwarded.
        if (modelFound && XmlTagType.fromName(name) == XmlTagType.TRANSACTION) {
            int closeCount = cursor.getDepth();
            while (closeCount > 0) {
                super.closeElement(ns, XmlTagType.LOOP.getTagName());
                closeCount--;
            }
            cursor = null;
        }
        super.closeElement(ns, name);
    }

    /**
     * Assume that the last two-digits found in the given string indicate position.
     *
     * @param id the given string
     * @return the position found, or 0 for bad input
     */
    private static int parseLastTwoDigits(String id) {
        // Bad input gives 0: a null id, a length under 2, or a tail that does not parse, e.g.
        // "N104" gives 4 but "N1" gives 0.
        int result = 0;
        if (id != null && id.length() >= 2) {
            String tail = id.substring(id.length() - 2);
            try {
                result = Integer.parseInt(tail);
            }
            catch (NumberFormatException e) {
            }
        }
        return result;
    }

    private void addDescription(EDIAttributes atts, String description) {
        // The attribute is set only when descriptions are enabled and the text passes
        // Strings.hasText, so a model with an empty description adds nothing.
        if (descriptionsEnabled && Strings.hasText(description))
            atts.setAttribute("description", description);
    }
}

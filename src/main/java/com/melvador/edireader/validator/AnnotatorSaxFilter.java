/*
 * Annotates interchange, transaction, segment, element and subelement events with data from an
 * EdiModel and forwards them to the parent: positions, descriptions, code value descriptions,
 * dictionary ids, and loop tags around segments. Each transaction gets a fresh
 * LoopTransitionDelegate. From the segment id and the events queued after it, the delegate decides
 * which loops close and open before the segment goes on; end closes the loops still open. State
 * passes between events in order: the interchange sets isX12, a segment sets segmentNode for its
 * elements, and an element sets element for its sub-elements. For X12 input a synthetic ST segment
 * follows each transaction start.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.XMLTags;
import com.melvador.edireader.elaborator.sax.model.ContextAwareSAXFilter;
import com.melvador.edireader.elaborator.sax.model.InvalidLoopTransition;
import com.melvador.edireader.elaborator.sax.model.LoopTransition;
import com.melvador.edireader.elaborator.sax.model.MarkupInternalError;
import com.melvador.edireader.elaborator.sax.model.XmlTagType;
import com.melvador.edireader.model.AbstractElementInSegment;
import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.CompositeElementInSegment;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementCode;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentNode;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.sax.LookAhead;
import com.melvador.edireader.util.sax.QueuedItem;
import com.melvador.edireader.util.sax.QueuedStartItem;
import com.melvador.edireader.validator.segment.SegmentPath;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class AnnotatorSaxFilter extends ContextAwareSAXFilter {
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass()
            .getSimpleName());

    /**
     * Attribute names added to forwarded start tags. DESCRIPTION and DICTIONARY_ID are written
     * only when isAnnotate is set, while POSITION and CODE_DESCRIPTION are written either way.
     */
    private static final String DESCRIPTION = "description";
    private static final String CODE_DESCRIPTION = "codeValueDescription";
    private static final String POSITION = "position";
    private static final String DICTIONARY_ID = "dictionaryId";
    /**
     * Used as both description and dictionary id when the model has no definition for a segment or
     * element.
     */
    private static final String UNKNOWN = "unknown";

    final XMLTags tagNames = DefaultXMLTags.getInstance();
    private final EdiModel model;
    /**
     * When false, descriptions and dictionary ids are left out; positions, code value
     * descriptions, Composite markers and loop tags are still produced.
     */
    private final boolean isAnnotate;
    /**
     * Created at each transaction start and nulled at its end; SEGMENT handling and end
     * dereference it, so segments are only expected inside a transaction.
     */
    private LoopTransitionDelegate loopTransitionDelegate;
    /**
     * Definition of the most recent segment, either from the model or a bare node for an unknown
     * id; ELEMENT events look up their definitions in it.
     */
    private SegmentNode segmentNode;
    /**
     * Definition of the most recent element, or null when the segment does not define it;
     * SUB_ELEMENT events read it to find sub-element descriptions.
     */
    AbstractElementInSegment element;
    private boolean isTraceEnabled;
    /**
     * 1-based position of segments within the current transaction; it is reset at transaction
     * start and is also advanced by the injected ST.
     */
    private int segmentCount;
    /**
     * Optional source of events still to come; its items follow the pending item in the input to
     * the loop transition decision.
     */
    private LookAhead lookAhead;
    /**
     * True when the interchange standard attribute starts with "ANSI"; it holds for every
     * transaction until the next interchange start.
     */
    private boolean isX12;

    public AnnotatorSaxFilter(EdiModel model) {
        this(model, true);
    }

    public AnnotatorSaxFilter(EdiModel model, boolean isAnnotate) {
        this.model = model;
        this.isAnnotate = isAnnotate;

        logger.debug("Constructed AnnotatorSaxFilter");
    }

    /**
     * Handles one start tag with its character data. Unless a case returns early or clears
     * passThroughToParent, the tag is forwarded with the attributes added here, followed by its
     * data.
     */
    public void start(String uri, String name, String data, EDIAttributes attributes) throws SAXException {
        boolean passThroughToParent = true;
        String id = attributes.getValue("Id");
        switch (XmlTagType.fromName(name)) {
            case INTERCHANGE: {
                String standard = attributes.getValue(tagNames.getStandard());
                isX12 = standard.startsWith("ANSI");
                break;
            }

            case TRANSACTION:
                // A new delegate per transaction, so loop nesting starts from the top each time.
                loopTransitionDelegate = new LoopTransitionDelegate(model);
                addDescription(attributes, "(description of transaction)");
                segmentCount = 0;
                checkDocumentTypeMatch(attributes);
                // The transaction start is forwarded here, without its character data, so that the
                // injected ST lands inside it; clearing passThroughToParent prevents a second
                // forward.
                startElementOnParent(uri, name, attributes);
                passThroughToParent = false;

                if (isX12) injectST(attributes);
                break;

            case SEGMENT:
                // Loop decisions need lookahead: the pending start item, if any, comes first, then
                // whatever lookAhead supplies.
                List<QueuedItem> queuedItems = upcomingItems();
                LoopTransition loopTransition = loopTransitionDelegate.reactTo(id, queuedItems);
                // A description that the current group gives this segment overrides the model's
                // own description of the segment.
                String loopSpecificDescription = getLoopSpecificDescription(id);

                // Cleared so the previous segment's node is never reused for this one.
                segmentNode = null;

                if (loopTransition != null) {
                    GroupNode groupEntered = loopTransition.getGroupEntered();

                    if (groupEntered != null) {
                        // A segment may have a loop-specific definition keyed by id, a hyphen and
                        // the entered group's unqualified name; for example, REF entering a group
                        // with unqualified name A1 is looked up as REF-A1, with the plain id tried
                        // next.
                        String loopSpecificSegmentName = id + '-' + groupEntered.getUnqualifiedName();
                        segmentNode = model.getSegmentNode(loopSpecificSegmentName);
                    }
                }

                if (segmentNode == null) {
                    segmentNode = model.getSegmentNode(id);
                }

                // Unknown segment: it is still numbered and described (by the loop description or
                // "unknown"), and a bare node takes its place so that following elements have
                // something to query. No loop tags are opened or closed for it.
                if (segmentNode == null) {
                    attributes.addCDATA(POSITION, ++segmentCount);
                    addDescription(attributes, FixedLength.isPresent(loopSpecificDescription) ? loopSpecificDescription : UNKNOWN);
                    segmentNode = new SegmentNode(id);
                } else {
                    attributes.addCDATA(POSITION, ++segmentCount);
                    addDescription(attributes, FixedLength.isPresent(loopSpecificDescription) ? loopSpecificDescription : segmentNode.getDescription());
                    // Loop tags are closed and opened before the segment start, which is forwarded
                    // after the switch, so the segment ends up inside the entered loop.
                    if (loopTransition != null)
                        injectLoopIfNeeded(loopTransition, uri);
                }
                break;

            case ELEMENT:
                // The position comes from the id's last two digits; for example, N103 gives 3.
                int elementPosition = extractPositionFromElementId(id);

                element = segmentNode.getElement(elementPosition);
                String description;
                String elementId;
                if (element == null) {
                    description = UNKNOWN;
                    elementId = UNKNOWN;
                } else {
                    elementId = element.getElementId();
                    // The code list is keyed by dictionary element id, and the element's data is
                    // the code looked up. A matching code's description is added even when
                    // isAnnotate is false.
                    CodeList codeList = model.getCodeList(elementId);
                    if (codeList != null) {
                        ElementCode ec = codeList.getCode(data);
                        if (ec != null)
                            attributes.addCDATA(CODE_DESCRIPTION, ec.getDescription());
                    }
                    description = element.getDescription();
                }
                addDescription(attributes, description);

                if (isAnnotate)
                    attributes.addCDATA(DICTIONARY_ID, elementId);

                // A composite element whose data arrives as one plain value is rewritten: it is
                // marked Composite="yes" and forwarded, and its data is wrapped in a single
                // subelement with Sequence 1. The return skips the normal forward, so the data is
                // not also written as the element's own text.
                if (model.isComposite(NameConverter.trim2TrailingDigits(id) + '-' + NameConverter.valueOf2TrailingDigits(id))
                        && FixedLength.isPresent(data)) {
                    attributes.addCDATA("Composite", "yes");
                    startElementOnParent(uri, name, attributes);
                    EDIAttributes subElementAttributes = new EDIAttributes();
                    subElementAttributes.addCDATA("Sequence", "1");
                    startElementOnParent(uri, "subelement", subElementAttributes);
                    charactersOnParent(data);
                    endElementOnParent(uri, "subelement");
                    return;
                }
                break;

            case SUB_ELEMENT:
                // Sequence must be numeric, even for sub-elements of unknown elements; otherwise a
                // MarkupInternalError is thrown.
                String sequenceText = attributes.getValue("Sequence");
                int sequence;
                try {
                    sequence = Integer.parseInt(sequenceText);
                } catch (NumberFormatException e) {
                    throw new MarkupInternalError("Non-numeric sequence attribute: " + sequenceText);
                }

                // Sub-elements of an element the model does not define pass through unannotated.
                if (element == null) break;

                // A sub-element under a defined element that is not a composite counts as a markup
                // error.
                if (!(element instanceof CompositeElementInSegment))
                    throw new MarkupInternalError("Expected composite element as parent of a sub-element " + element.getName() + " -" + sequence);

                CompositeElementInSegment composite = (CompositeElementInSegment) element;
                ElementInSegment subElementAtSequence = composite.getSubElementAtSequence(sequence);


                // No description is added when the composite has nothing at this sequence.
                if (subElementAtSequence != null)
                    addDescription(attributes, subElementAtSequence.getDescription());
                break;

            default:
                break;
        }
        if (passThroughToParent) {
            startElementOnParent(uri, name, attributes);
            charactersOnParent(data);
        }

    }

    /**
     * Returns the description of the first segment node in the current group whose unqualified
     * name equals segmentName, or null when none matches; the loop delegate must already exist.
     */
    private String getLoopSpecificDescription(String segmentName) {
        GroupNode currentGroup = loopTransitionDelegate.getCurrentGroup();
        Collection<AbstractNode> nodes = currentGroup.getNodes();
        for (AbstractNode n : nodes) {
            if (n.isSegment() && segmentName.equals(n.getUnqualifiedName()))
                return n.getDescription();
        }
        return null;
    }

    /**
     * Collects what the loop delegate looks ahead at: the pending start item with its data when
     * one is pending, then the lookAhead items when lookAhead is set. The list may be empty.
     */
    private List<QueuedItem> upcomingItems() {
        List<QueuedItem> queuedItems = new ArrayList<>();

        if (isPending()) {
            QueuedStartItem queuedStartItem = new QueuedStartItem(getPendingUri(), getPendingName(), getPendingName(), getPendingAttributes(), 0, 0);
            queuedStartItem.addData(getPendingData());
            queuedItems.add(queuedStartItem);
        }
        if (lookAhead != null)
            queuedItems.addAll(lookAhead.lookAhead());
        return queuedItems;
    }

    /**
     * At a transaction end, every loop the delegate still counts as open is closed before the
     * transaction's own end tag; every end tag is forwarded.
     */
    public void end(String uri, String name) throws SAXException {
        if (XmlTagType.fromName(name) == XmlTagType.TRANSACTION) {
            int n = loopTransitionDelegate.getCurrentNestingLevel();
            while (n > 0) {
                endElementOnParent(uri, XmlTagType.LOOP.getTagName());
                n--;
            }
            // Dropped so the next transaction starts with a fresh delegate.
            loopTransitionDelegate = null;
        }
        endElementOnParent(uri, name);
    }

    /**
     * Emits a complete ST segment from the transaction's attributes: ST01 is the document type,
     * ST02 the control number, and ST03 the version, only when present. ST takes the next segment
     * position, so with X12 input the first real segment gets position 2.
     */
    private void injectST(EDIAttributes transactionAttributes) throws SAXException {
        String uri = "";
        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA("Id", "ST");
        addDescription(attributes, "Transaction Set Header");
        attributes.addCDATA(POSITION, ++segmentCount);
        startElementOnParent(uri, "segment", attributes);

        // One attributes object is reused; clearing drops the previous Id and description so each
        // element carries only its own.
        attributes.clear();
        attributes.addCDATA("Id", "ST01");
        addDescription(attributes, "Transaction Set ID");
        startElementOnParent(uri, "element", attributes);
        charactersOnParent(transactionAttributes.getValue(tagNames.getDocumentType()));
        endElementOnParent(uri, "element");

        attributes.clear();
        attributes.addCDATA("Id", "ST02");
        addDescription(attributes, "Transaction Set Control Number");
        startElementOnParent(uri, "element", attributes);
        charactersOnParent(transactionAttributes.getValue(tagNames.getControl()));
        endElementOnParent(uri, "element");

        String st03Version = transactionAttributes.getValue(tagNames.getVersion());
        if (FixedLength.isPresent(st03Version)) {
            attributes.clear();
            attributes.addCDATA("Id", "ST03");
            addDescription(attributes, "Transaction Version");
            startElementOnParent(uri, "element", attributes);
            charactersOnParent(st03Version);
            endElementOnParent(uri, "element");
        }

        endElementOnParent(uri, "segment");
    }

    private void injectSE() throws SAXException {
        String uri = "";
        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA("Id", "SE");
        addDescription(attributes, "Transaction Set Trailer");
        attributes.addCDATA(POSITION, ++segmentCount);
        startElementOnParent(uri, "segment", attributes);

        attributes.clear();
        attributes.addCDATA("Id", "SE01");
        addDescription(attributes, "Number of Included Segments");
        startElementOnParent(uri, "element", attributes);
        charactersOnParent("999");
        endElementOnParent(uri, "element");

        attributes.clear();
        attributes.addCDATA("Id", "SE02");
        addDescription(attributes, "Transaction Set Control Number");
        startElementOnParent(uri, "element", attributes);
        charactersOnParent("12345");
        endElementOnParent(uri, "element");

        endElementOnParent(uri, "segment");
    }

    /**
     * Closes getGroupsClosed loops first, and an InvalidLoopTransition stops there. Otherwise an
     * entered group opens its loop, preceded by a loop for its parent when isParentGroupIncluded;
     * that parent loop's Id is the SegmentPath qualifier of the group name.
     */
    private void injectLoopIfNeeded(LoopTransition loopTransition, String uri) throws SAXException {
        int n = loopTransition.getGroupsClosed();
        while (n > 0) {
            endElementOnParent(uri, XmlTagType.LOOP.getTagName());
            n--;
        }

        if (loopTransition instanceof InvalidLoopTransition)
            return;

        GroupNode groupEntered = loopTransition.getGroupEntered();
        if (groupEntered != null) {
            String groupName = groupEntered.getName();

            if (loopTransition.isParentGroupIncluded()) {
                EDIAttributes attributes = new EDIAttributes();
                attributes.addCDATA("Id", new SegmentPath(groupName).getQualifier());
                startElementOnParent(uri, XmlTagType.LOOP.getTagName(), attributes);
            }
            EDIAttributes attributes = new EDIAttributes();
            // The group's loop carries the group's full name as Id and, when annotating, its
            // description.
            attributes.addCDATA("Id", groupName);
            addDescription(attributes, groupEntered.getDescription());
            startElementOnParent(uri, XmlTagType.LOOP.getTagName(), attributes);
        }
    }

    /**
     * Element ID has two trailing digits indicating the sequence
     * position of the element in the segment. Extract and
     * return it as an integer. If there are only 1 or 0 characters
     * in the ID, just return zero. The input id is expected to be
     * non-null, but this method performs some simple defensive
     * checking as well.
     *
     * @param id identifier of the element
     * @return position of the element within the segment
     */
    private int extractPositionFromElementId(String id) {
        if (id != null && id.length() >= 2) {
            // Takes the last two characters: N103 yields 03 and so 3, while N1AB fails to parse
            // and yields 0.
            String digits = id.substring(id.length() - 2);
            int n = 0;
            try {
                n = Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                // non-numeric suffix: position stays 0
            }
            return n;
        } else
            return 0;
    }

    /**
     * Compare the document type (e.g., "204") obtained from the input stream
     * with the same datum from the model. A mismatch is currently ignored.
     *
     * @param attributes that originated from the input SAX stream
     */
    private void checkDocumentTypeMatch(EDIAttributes attributes) {
        String modelDocumentType = model.getDocumentType();
        String inputDocumentType = attributes.getValue("DocType");

        if (!modelDocumentType.equals(inputDocumentType)) {
        }
    }

    /**
     * If isAnnotate is true, decorate the given set of attributes with the supplied description.
     * Otherwise this method does nothing.
     *
     * @param attributes   to decorate with a description
     * @param descriptionText that explains a segment or element
     */
    private void addDescription(EDIAttributes attributes, String descriptionText) {
        // Besides isAnnotate, the text must pass FixedLength.isPresent; a description it rejects
        // adds no attribute.
        if (isAnnotate && FixedLength.isPresent(descriptionText)) {
            attributes.addCDATA(DESCRIPTION, descriptionText);
        }
    }

    /**
     * Optional; without it the loop decision sees only the pending item.
     */
    public void setLookAhead(LookAhead lookAhead) {
        this.lookAhead = lookAhead;
    }

    public LookAhead getLookAhead() {
        return lookAhead;
    }
}

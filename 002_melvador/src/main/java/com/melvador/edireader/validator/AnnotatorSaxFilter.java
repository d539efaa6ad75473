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

/**
 * The AnnotatorSaxFilter is intended to be inserted in the path between an EDI producer (like the EDIReader)
 * and an EDI consumer (like a ValidationHandler or a DOMResult). In between, it filters the elements
 * by adding information from the supplied EDI document model. For example, descriptive names, definitions
 * of grouping elements (loops), descriptions for coded element values, etc.
 * Typically the information added will appear in attributes of the output XML data.
 */
public class AnnotatorSaxFilter extends ContextAwareSAXFilter {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getSimpleName());
    private static final String DESCRIPTION = "description";
    private static final String CODE_DESCRIPTION = "codeValueDescription";
    private static final String POSITION = "position";
    private static final String DICTIONARY_ID = "dictionaryId";
    private static final String UNKNOWN = "unknown";

    final XMLTags tagNames = DefaultXMLTags.getInstance();

    private final EdiModel model;
    private final boolean isAnnotate;

    private LoopTransitionDelegate loopTransitionDelegate;
    private SegmentNode segmentNode;
    AbstractElementInSegment element;
    private boolean isTraceEnabled;

    private int segmentCount;

    private LookAhead lookAhead;
    private boolean isX12;

    public AnnotatorSaxFilter(final EdiModel model) {
        this(model, true);
    }

    /**
     * This flavor allows the caller to specify the level of annotation using the isAnnotate constructor arg.
     * The default (or the value if using the single-arg constructor) is true.
     *
     * @param model      describes the transaction sufficiently to identify and describe the segments,
     *                   elements, loops, and constraints.
     * @param isAnnotate true to include model attribute annotations, false otherwise
     */
    public AnnotatorSaxFilter(final EdiModel model, final boolean isAnnotate) {
        this.model = model;
        this.isAnnotate = isAnnotate;
        logger.debug("Constructed AnnotatorSaxFilter");
    }

    /**
     * Handles each start event by its tag type. It adds description, position, code and dictionary
     * attributes, and may emit extra loop, segment or subelement starts before the event itself is
     * forwarded.
     */
    @Override
    public void start(final String uri, final String name, final String data, final EDIAttributes attributes) throws SAXException {

        // Cleared when a case has already sent the start to the parent, so the forwarding at the
        // end does not send it a second time.
        boolean passThroughToParent = true;
        String id = attributes.getValue("Id");

        switch (XmlTagType.fromName(name)) {

            case TRANSACTION:
                // A fresh delegate and a position count of zero for each transaction, so loop
                // state and positions never carry over between transactions.
                loopTransitionDelegate = new LoopTransitionDelegate(model);
                addDescription(attributes, "(description of transaction)");
                segmentCount = 0;
                checkDocumentTypeMatch(attributes);
                // The transaction start goes out before injectST, so the synthetic ST segment is
                // its first child.
                startElementOnParent(uri, name, attributes);

                // The start has already been sent to the parent above
                passThroughToParent = false;

                // isX12 is set by an earlier INTERCHANGE start. The ST segment is built from the
                // transaction's own attributes.
                if (isX12) {
                    injectST(attributes);
                }
                break;

            case INTERCHANGE:
                String standard = attributes.getValue(tagNames.getStandard());
                // The interchange must carry the standard attribute. A value starting with "ANSI"
                // marks the input as X12.
                isX12 = standard.startsWith("ANSI");
                break;

            case SEGMENT:

                // Segments are only expected inside a transaction, because loopTransitionDelegate
                // is set by the TRANSACTION case.
                final List<QueuedItem> queuedItems = upcomingItems();

                final LoopTransition transition = loopTransitionDelegate.reactTo(id, queuedItems);

                // Read after reactTo, so the description comes from the group the delegate holds
                // once this transition is applied.
                final String loopSpecificDescription = getLoopSpecificDescription(id);

                segmentNode = null;
                if (transition != null) {
                    final GroupNode groupEntered = transition.getGroupEntered();
                    if (groupEntered != null) {
                        // For id "N1" entering a group whose unqualified name is "X", the key is
                        // "N1-X". A loop-specific definition is tried first, and the plain id is
                        // the fallback.
                        final String loopSpecificSegmentName = id + "-" + groupEntered.getUnqualifiedName();
                        segmentNode = model.getSegmentNode(loopSpecificSegmentName);
                    }
                }

                if (segmentNode == null) {
                    segmentNode = model.getSegmentNode(id);
                }
                // An unmodeled segment still gets a position and a placeholder node, so the
                // ELEMENT case always has a non-null segmentNode. No loop elements are injected
                // for it.
                if (segmentNode == null) {
                    attributes.addCDATA(POSITION, ++segmentCount);
                    addDescription(attributes, FixedLength.isPresent(loopSpecificDescription) ? loopSpecificDescription : UNKNOWN);
                    segmentNode = new SegmentNode(id);
                } else {
                    attributes.addCDATA(POSITION, ++segmentCount);
                    addDescription(attributes, FixedLength.isPresent(loopSpecificDescription) ? loopSpecificDescription : segmentNode.getDescription());

                    if (transition != null) {
                        // Loop ends and starts are emitted before this segment's own start, which
                        // is forwarded at the end of the method, so the segment nests inside the
                        // entered loop.
                        injectLoopIfNeeded(transition, uri);
                    }
                }
                break;

            case ELEMENT:
                // The element position comes from the last two digits of the id. For example,
                // "N102" gives 2.
                element = segmentNode.getElement(extractPositionFromElementId(id));

                final String description;
                String elementId;

                if (element == null) {
                    description = UNKNOWN;
                    elementId = UNKNOWN;
                } else {
                    elementId = element.getElementId();
                    final CodeList codeList = model.getCodeList(elementId);
                    if (codeList != null) {
                        // A code description is added only when the data matches an entry in the
                        // element's code list.
                        final ElementCode ec = codeList.getCode(data);
                        if (ec != null) {
                            attributes.addCDATA(CODE_DESCRIPTION, ec.getDescription());
                        }
                    }
                    description = element.getDescription();
                }
                addDescription(attributes, description);
                if (isAnnotate) attributes.addCDATA(DICTIONARY_ID, elementId);

                // Builds a name from the id with its last two digits split off after a hyphen.
                // This is the key used for the composite lookup.
                final String elementFullName = NameConverter.trim2TrailingDigits(id) + "-" + NameConverter.valueOf2TrailingDigits(id);

                final boolean isComposite = model.isComposite(elementFullName);
                if (isComposite && FixedLength.isPresent(data)) {
                    attributes.addCDATA("Composite", "yes");
                    startElementOnParent(uri, name, attributes);

                    // create fictitious sub-element
                    final EDIAttributes subElementAttributes = new EDIAttributes();
                    subElementAttributes.addCDATA("Sequence", "1");
                    startElementOnParent(uri, "subelement", subElementAttributes);
                    charactersOnParent(data);
                    endElementOnParent(uri, name);
                    // Returning here skips the forwarding below, so the element start and its data
                    // are not emitted again.
                    return; // start and end have been filtered/decorated
                }
                break;
            case SUB_ELEMENT:
                final String sequenceText = attributes.getValue("Sequence");

                int sequence;
                try {
                    // Sequence must be numeric even when the parent element is unknown, because
                    // the parse happens before the null check.
                    sequence = Integer.parseInt(sequenceText);
                } catch (NumberFormatException e) {
                    throw new MarkupInternalError("Non-numeric sequence attribute: " + sequenceText);
                }
                // Sub-elements of an unmodeled element are forwarded without a description.
                if (element == null)
                    break;

                if (!(element instanceof CompositeElementInSegment))
                    throw new MarkupInternalError("Expected composite element as parent of a sub-element " + element.getName() + " -" + sequence);

                final CompositeElementInSegment composite = (CompositeElementInSegment) element;
                final ElementInSegment subElementAtSequence = composite.getSubElementAtSequence(sequence);
                if (subElementAtSequence != null) {
                    addDescription(attributes, subElementAtSequence.getDescription());
                }
                break;
        }
        if (passThroughToParent) {
            startElementOnParent(uri, name, attributes);
            charactersOnParent(data);
        }
    }

    /**
     * Searches only the direct nodes of the current group for a segment with this unqualified
     * name. The first match wins, and null is returned when none matches.
     */
    private String getLoopSpecificDescription(final String segmentName) {
        final GroupNode currentGroup = loopTransitionDelegate.getCurrentGroup();
        final Collection<AbstractNode> nodes = currentGroup.getNodes();
        for (AbstractNode n : nodes) {
            if (n.isSegment() && segmentName.equals(n.getUnqualifiedName())) {
                return n.getDescription();
            }
        }
        return null;
    }

    /**
     * The pending start, if any, comes first, followed by the look-ahead items, so the delegate
     * sees upcoming events in input order.
     */
    private List<QueuedItem> upcomingItems() {
        final List<QueuedItem> queuedItems = new ArrayList<>();
        if (isPending()) {
            EDIAttributes pendingAttributes = getPendingAttributes();
            final String pendingData = getPendingData();
            final String pendingUri = getPendingUri();
            final String pendingName = getPendingName();

            final QueuedStartItem queuedStartItem = new QueuedStartItem(pendingUri, pendingName, pendingName, pendingAttributes, 0, 0);
            queuedStartItem.addData(pendingData);
            queuedItems.add(queuedStartItem);
        }

        if (lookAhead != null) {
            queuedItems.addAll(lookAhead.lookAhead());
        }
        return queuedItems;
    }

    @Override
    public void end(final String uri, final String name) throws SAXException {
        // Closes every loop still open before closing the transaction, so the output stays
        // balanced.
        if (XmlTagType.fromName(name) == XmlTagType.TRANSACTION) {
            for (int n = loopTransitionDelegate.getCurrentNestingLevel(); n > 0; n--) {
                endElementOnParent(uri, XmlTagType.LOOP.getTagName());
            }
            loopTransitionDelegate = null;
        }
        endElementOnParent(uri, name);
    }

    /**
     * Uses the next position, which is 1 right after the transaction reset. ST03 is written only
     * when a version attribute is present.
     */
    private void injectST(final EDIAttributes transactionAttributes) throws SAXException {
        final String uri = "";

        EDIAttributes attributes = new EDIAttributes();
        attributes.addCDATA("Id", "ST");
        addDescription(attributes, "Transaction Set Header");
        attributes.addCDATA(POSITION, ++segmentCount);
        startElementOnParent(uri, "segment", attributes);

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

        final String st03Version = transactionAttributes.getValue(tagNames.getVersion());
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
        final String uri = "";
        EDIAttributes attributes;

        attributes = new EDIAttributes();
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

    private void injectLoopIfNeeded(final LoopTransition transition, final String uri) throws SAXException {
        // Closes come before any open, so a new loop is never nested inside a group that has just
        // ended.
        for (int n = transition.getGroupsClosed(); n > 0; n--) {
            endElementOnParent(uri, XmlTagType.LOOP.getTagName());
        }

        // An invalid transition only closes groups and opens none.
        if (transition instanceof InvalidLoopTransition) return;

        final GroupNode groupEntered = transition.getGroupEntered();
        if (groupEntered != null) {
            final String groupName = groupEntered.getName();

            // When the parent group is included, an extra outer loop is opened, named by the
            // qualifier of the group path.
            if (transition.isParentGroupIncluded()) {
                // create fictitious loop element
                EDIAttributes attributes = new EDIAttributes();
                attributes.addCDATA("Id", new SegmentPath(groupName).getQualifier());
                startElementOnParent(uri, XmlTagType.LOOP.getTagName(), attributes);
            }

            EDIAttributes attributes = new EDIAttributes();
            attributes.addCDATA("Id", groupName);
            final String description = transition.getGroupEntered().getDescription();
            addDescription(attributes, description);

            startElementOnParent(uri, XmlTagType.LOOP.getTagName(), attributes);
        }
    }

    private int extractPositionFromElementId(final String id) {
        // Returns 0 for null, single-character or non-numeric endings. For example, "REF02" gives
        // 2 and "ABC" gives 0.
        if (id == null || id.length() < 2) return 0;
        final String digits = id.substring(id.length() - 2);
        int n = 0;
        try {
            n = Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
        }
        return n;
    }

    private void checkDocumentTypeMatch(final EDIAttributes attributes) {
        final String modelDocumentType = model.getDocumentType();
        final String inputDocumentType = attributes.getValue("DocType");
        if (!modelDocumentType.equals(inputDocumentType)) {
            // a mismatch is currently not reported
        }
    }

    private void addDescription(final EDIAttributes attributes, final String text) {
        // Controls only description attributes. Position, code description and Composite are added
        // whether or not annotation is on.
        if (isAnnotate && FixedLength.isPresent(text)) attributes.addCDATA(DESCRIPTION, text);
    }

    /**
     * Without a look-ahead, the delegate is offered only the pending start item.
     */
    public void setLookAhead(LookAhead lookAhead) {
        this.lookAhead = lookAhead;
    }

    public LookAhead getLookAhead() {
        return lookAhead;
    }
}

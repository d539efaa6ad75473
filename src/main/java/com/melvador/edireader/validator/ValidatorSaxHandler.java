/*
 * Checks the event stream produced when an EDI interchange is read against an EdiModel, and
 * records each violation as a ComplianceError that is both logged to the report writer and kept in
 * a list. Each start event is dispatched on its XmlTagType. Envelope tags trigger hard-coded ISA,
 * address, GS and ST field checks, while loop, segment, element and sub-element tags are checked
 * against the model's group, segment and code-list definitions. A stack of SequenceValidator
 * objects, seeded with the model's "top" group at each transaction, tracks the order of segments
 * and loops. End events close out loops, segments and composites with missing-required, not-used
 * and conditional checks. Segment, transaction and group counters are reset at the enclosing
 * envelope start and stamped onto errors, so events must arrive in nested document order.
 */
package com.melvador.edireader.validator;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.dictionary.DictionaryEntry;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.x12.transaction.TransactionSetDictionary;
import com.melvador.edireader.elaborator.sax.model.XmlTagType;
import com.melvador.edireader.model.AbstractElementInSegment;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.CompositeElementInSegment;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.GroupNode;
import com.melvador.edireader.model.SegmentNode;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.sax.ContextAwareSaxAdapter;
import com.melvador.edireader.validator.element.ConditionalElements;
import com.melvador.edireader.validator.element.ElementCodeMatch;
import com.melvador.edireader.validator.element.ElementCodeMatch_ST01vsGS01;
import com.melvador.edireader.validator.element.ElementLevelComplianceError;
import com.melvador.edireader.validator.element.ElementValueLength;
import com.melvador.edireader.validator.element.InvalidDocumentType_ST01;
import com.melvador.edireader.validator.element.Invalid_ST11;
import com.melvador.edireader.validator.element.NotUsedElement;
import com.melvador.edireader.validator.element.RequiredElement;
import com.melvador.edireader.validator.element.TooManyElements;
import com.melvador.edireader.validator.segment.SegmentPath;
import com.melvador.edireader.validator.segment.UnrecognizedSegment;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.SAXException;

/**
 * Keeps mutable per-event state in its fields between calls. Nothing in the handler clears
 * complianceErrors, so errors accumulate across every interchange it receives.
 */
public class ValidatorSaxHandler extends ContextAwareSaxAdapter {
    private final EdiModel model;
    private final Writer report;
    /**
     * Every error passed to emit, in emission order; getComplianceErrors returns this list as it
     * stands.
     */
    private final List<ComplianceError> complianceErrors = new ArrayList<>();
    /**
     * Elements of the current segment seen with present data, including any composite with at
     * least one present sub-element. It is cleared at each SEGMENT start and end, and read by the
     * required, not-used and conditional checks.
     */
    private final Set<AbstractElementInSegment> elementsWithData = new HashSet<>();
    /**
     * Sub-elements of the current composite seen with present data; cleared at every ELEMENT start
     * and read at the composite's ELEMENT end.
     */
    private final Set<AbstractElementInSegment> subElementsWithData = new HashSet<>();

    /**
     * One SequenceValidator per open loop, with the transaction's top-level group at the bottom;
     * the top one judges the next segment or loop start.
     */
    private final Stack<SequenceValidator> loopStack = new Stack<>();

    private final ElementDataValidator dataValidator;
    private final ElementCodeDictionary codeDictionary = new ElementCodeDictionary();
    private final TransactionSetDictionary transactionSetDictionary = new TransactionSetDictionary();

    /**
     * Codependent element groups keyed by segment name without qualifier; shared by all instances
     * and filled once in the static block below.
     */
    private static final Map<String, ConditionalRule> conditionalRuleSet = new HashMap<>();

    static {
        // INS-11 and INS-12 form one group: if either has data, the other must have data too.
        final List<String> insElements = Arrays.asList("INS-11", "INS-12");
        final ConditionalRule insRules = new ConditionalRule(Collections.singletonList(insElements));
        conditionalRuleSet.put("INS", insRules);
    }

    /**
     * Innermost open loop id, used to qualify segment lookups; it is null after a transaction
     * start or end until set from the stack or by a LOOP event.
     */
    private String currentLoopId;
    /**
     * Last present GS-1 value; validateST does nothing until one has been recorded.
     */
    private String currentGroupType;
    private SegmentNode currentSegmentNode;
    private AbstractElementInSegment currentElement;
    private CompositeElementInSegment currentCompositeElementInSegment;
    private List<AbstractElementInSegment> elementsInCurrentSegment;
    private Iterator<AbstractElementInSegment> currentSegmentElementsIterator;
    private Iterator<ElementInSegment> currentSubElementsIterator;
    private int segmentCount;
    private int transactionCount;
    private int functionalGroupCount;
    /**
     * Set by SENDER and RECEIVER starts so that the following ADDRESS is reported under the sender
     * or receiver ISA element names.
     */
    private boolean nextAddressIsSender;
    /**
     * Read on entry by validateISA, validateAddress and validateGS, each of which returns
     * immediately when it is false.
     */
    private boolean isX12;

    /**
     * Data-type checks delegate to an ElementDataValidator built on the same model this handler
     * uses for groups, segments and code lists.
     */
    public ValidatorSaxHandler(final EdiModel model, final Writer report) {
        this.model = model;
        this.report = report;
        dataValidator = new ElementDataValidator(model);
    }

    @Override
    public void start(final String uri, final String name, final String data,
                      final EDIAttributes attributes) throws SAXException {

        // What Id names depends on the tag: the loop id for LOOP, the segment tag for SEGMENT and
        // the element id for ELEMENT.
        final String id = attributes.getValue("Id");

        switch (XmlTagType.fromName(name)) {
            case INTERCHANGE:
                functionalGroupCount = 0; // the count of groups restarts after each ISA
                // ISA, GS and address checks are X12 envelope rules; an EDIFACT UNB gets none of them.
                isX12 = !"EDIFACT".equals(attributes.getValue("Standard"));
                // Runs only after isX12 has been set, because validateISA returns at once for a
                // non-X12 interchange.
                validateISA(attributes);
                break;

            // SENDER and RECEIVER only record which side the next ADDRESS belongs to; the address
            // itself is checked in validateAddress.
            case SENDER:
                nextAddressIsSender = true;
                break;

            case RECEIVER:
                nextAddressIsSender = false;
                break;

            case ADDRESS:
                validateAddress(attributes);
                break;

            case GROUP:
                functionalGroupCount++;
                // The group counter is bumped before validation, though the GS field errors carry
                // fixed positions rather than these counters.
                validateGS(attributes);
                transactionCount = 0; // resets just after each GS
                break;

            case TRANSACTION: {
                // validateST runs before segmentCount is reset a few steps below, so any error it
                // reports is based on the count as it stands at this point.
                transactionCount++;
                validateST(attributes);

                // a transaction without a GS envelope still counts as being in group 1
                if (functionalGroupCount == 0)
                    functionalGroupCount = 1;

                segmentCount = 0; // resets at each ST
                // Discards validators left over from an earlier transaction, then seeds the stack
                // with the model's top group so the first segments are matched against it.
                loopStack.clear();
                GroupNode gn = model.getGroupNode("top");
                loopStack.push(new SequenceValidator(gn.getName(), gn.getNodes()));
                break;
            }

            case LOOP: {
                // The new loop id becomes the qualifier for segment lookups until the LOOP end
                // restores the enclosing one.
                currentLoopId = id;
                if (loopStack.size() > 0) {
                    // The loop start is matched against the enclosing validator's sequence as if
                    // it were a segment, and any non-null result is reported.
                    ComplianceError ce = (loopStack.peek()).match(id);
                    if (ce != null) {
                        setPositions(ce);
                        // The loop start precedes its first segment, so the error is placed one
                        // past the current count: after 7 segments, it reports position 8.
                        ce.setSegmentPosition(segmentCount + 1);
                        emit(ce);
                    }
                }

                // A loop id that is absent from the model stops processing with an exception
                // instead of a compliance error, since there would be no sequence to validate the
                // loop's contents against.
                GroupNode groupNode = model.getGroupNode(currentLoopId);
                if (groupNode == null)
                    throw new RuntimeException("Internal error: No GroupNode in model for id " + currentLoopId);

                // Pushed only after the match, so the loop id was judged by its parent; segments
                // inside the loop are matched against this new validator until the LOOP end pops
                // it.
                loopStack.push(new SequenceValidator(groupNode.getName(), groupNode.getNodes()));
                break;
            }

            case SEGMENT: {
                // Incremented first, so positions stamped by setPositions below refer to this
                // segment; the first SEGMENT after a transaction start is position 1.
                segmentCount++;
                // After a transaction start or end the loop id is null, so it falls back to the
                // stack top's name. This needs a prior TRANSACTION event, because peek on an empty
                // Stack throws EmptyStackException.
                if (currentLoopId == null) {
                    currentLoopId = loopStack.peek().getName();
                }
                // Segment definitions can be loop-specific. The lookup first tries the segment id
                // joined by a hyphen to the loop id as returned by GroupNode.removeQualification,
                // then falls back to the bare id.
                String qualifiedSegmentName = id + '-' + GroupNode.removeQualification(currentLoopId);
                currentSegmentNode = model.getSegmentNode(qualifiedSegmentName);

                if (currentSegmentNode == null) {
                    currentSegmentNode = model.getSegmentNode(id);
                }

                // An unknown segment is reported once and replaced by a FakeSegmentNode, so the
                // element events that follow still have a node to query. Such a segment is never
                // matched against the loop sequence.
                if (currentSegmentNode == null) {
                    currentSegmentNode = new FakeSegmentNode(id);
                    final ComplianceError ce = new UnrecognizedSegment(id, segmentCount, transactionCount, functionalGroupCount, null);
                    emit(ce);
                } else {
                    // Only a recognized segment is matched against the sequence, and a stack with
                    // no validator at that point is treated as an internal error.
                    if (loopStack.size() == 0)
                        throw new RuntimeException("Internal error: No current loop established to validate segment " + id);

                    final ComplianceError ce = (loopStack.peek()).match(id);
                    if (ce != null) {
                        setPositions(ce);
                        emit(ce);
                    }
                }

                // The iterator is shared by the segment's ELEMENT events, so successive
                // findElement calls continue one pass over the definition list.
                elementsInCurrentSegment = currentSegmentNode.getElements();
                currentSegmentElementsIterator = elementsInCurrentSegment.iterator();

                // prepare set to keep track of which required elements are missing
                elementsWithData.clear();
                break;
            }

            case ELEMENT:
                // Cleared for every element, so a SUB_ELEMENT that follows a simple element finds
                // no composite.
                currentCompositeElementInSegment = null;
                currentElement = currentSegmentNode.findElement(id, currentSegmentElementsIterator);

                // When no matching definition is left in the segment, the input carries more
                // elements than defined. The reported name is derived from the id with
                // NameConverter, and the raw data is kept in the error.
                if (currentElement == null) {
                    String elementName = NameConverter.withHyphen(id, true);
                    final String segmentName = NameConverter.beforeFirstHyphen(elementName);
                    ComplianceError ce = new TooManyElements(elementName, segmentName, segmentCount, transactionCount, functionalGroupCount, null,
                            data);
                    emit(ce);
                } else if (currentElement.isComposite()) {
                    currentCompositeElementInSegment = (CompositeElementInSegment) currentElement;
                    List<ElementInSegment> subElements = currentCompositeElementInSegment.getSubElements();
                    currentSubElementsIterator = subElements.iterator();
                } else {
                    // A null value skips every check, and the element then counts as empty for the
                    // required check at segment end.
                    if (data != null) {
                        final ElementInSegment element = (ElementInSegment) currentElement;

                        // Only data passing FixedLength.isPresent marks the element as having
                        // data, but the checks below still run on any non-null value.
                        if (FixedLength.isPresent(data)) elementsWithData.add(currentElement);

                        // The code list is consulted only when the data-type check passes, so at
                        // most one error is emitted per simple element.
                        ComplianceError ce = dataValidator.validateDataForDataType(element, data);
                        if (ce != null) {
                            setPositions(ce);
                            emit(ce);
                        } else {
                            ce = validateDataForCodeList(element, data);

                            if (ce != null) {
                                setPositions(ce);
                                emit(ce);
                            }
                        }
                    }
                }

                // prepare set to keep track of which required sub-elements are missing
                subElementsWithData.clear();
                break;

            case SUB_ELEMENT: {
                String sequenceAttribute = attributes.getValue("Sequence");

                // Without a composite from the preceding ELEMENT event there is no sub-element
                // definition to check against, so the event is left unvalidated.
                if (currentCompositeElementInSegment == null) {
                    String msg = "Internal error: Encountered a sub-element";

                    if (FixedLength.isPresent(sequenceAttribute))
                        msg += " with sequence " + sequenceAttribute;

                    if (currentElement == null) {
                        msg += " under an element that was not marked as composite in segment "
                                + currentSegmentNode.getName();
                    } else {
                        msg += " under element " + currentElement.getName()
                                + " but " + currentElement.getName()
                                + " was not marked as composite";
                    }

                    break;
                }
                // Searches by the Sequence attribute using the composite's shared iterator. A null
                // result skips the data-type check, but the presence marking below still runs.
                ElementInSegment next = currentCompositeElementInSegment.findSubElement(sequenceAttribute,
                        currentSubElementsIterator);

                String subElementName = currentCompositeElementInSegment.getName() + '-' + sequenceAttribute;
                if (next != null) {
                    ComplianceError ce = dataValidator.validateDataForDataType(next, data);

                    if (ce != null) {
                        setPositions(ce);
                        emit(ce);
                    }
                }

                // Present sub-element data also marks the composite itself, so the composite
                // passes the segment's required-element check even though it never receives data
                // directly.
                if (FixedLength.isPresent(data)) {
                    elementsWithData.add(currentCompositeElementInSegment);
                    subElementsWithData.add(next);
                }

                break;
            }
        }
    }

    @Override
    public void end(final String uri, final String name) throws SAXException {
        // End events finish the checks whose outcome depends on everything a structure contained.
        switch (XmlTagType.fromName(name)) {
            case TRANSACTION:
                // Clearing the loop id makes the next transaction's first SEGMENT take its
                // qualifier from the stack top; the stack itself is cleared at the next
                // TRANSACTION start.
                currentLoopId = null;
                break;

            case LOOP: {
                // Pops the validator pushed at the matching LOOP start and reports each required
                // segment it did not see, stamped with the current counters.
                SequenceValidator sv = loopStack.pop();
                if (sv != null) {
                    List<ComplianceError> errorList = sv.checkForMissingRequiredSegments();
                    if (errorList != null) {
                        for (ComplianceError error : errorList) {
                            setPositions(error);
                            emit(error);
                        }
                    }
                }
                // The loop id reverts to the qualifier that SegmentPath yields for the ending
                // loop's id, or to null once no validator remains.
                currentLoopId = loopStack.empty() ? null : new SegmentPath(currentLoopId).getQualifier();
                break;
            }

            case SEGMENT:
                // Both checks read elementsWithData, so they must run before it is cleared.
                checkForMissingRequiredElements();
                checkConditionals();

                elementsWithData.clear();
                break;

            case ELEMENT:
                // Sub-element checks run only for composites, once all of their SUB_ELEMENT events
                // have been seen. An element with no matching definition leaves currentElement
                // null and is skipped.
                if (currentElement != null && currentElement.isComposite()) checkForMissingRequiredSubElements();
                break;

            default: {
            }
        }
    }

    // returns null if no error found, and a ComplianceError otherwise
    private ComplianceError validateDataForCodeList(final ElementInSegment element, final String data) {
        // Looks first for a code list named from the current loop, element name and element id via
        // EdiModel.createCodeListName, then falls back to the list keyed by the element id alone.
        final String elementId = currentElement.getElementId();
        final String loopName = (loopStack.peek()).getName();
        CodeList codeList = model.getCodeList(EdiModel.createCodeListName(loopName, currentElement.getName(), elementId));
        if (codeList == null) {
            codeList = model.getCodeList(elementId);
        }
        // No code list means the element is not code-restricted, so any value passes.
        if (codeList == null) {
            return null;
        } else if (codeList.getCode(data) == null) {
            // The error is built with zero positions, and callers stamp the real ones with
            // setPositions.
            return new ElementCodeMatch(currentElement.getName(), currentSegmentNode.getName(), currentElement.getPosition(), 0, 0, null, elementId, data);
        } else {
            return null;
        }
    }

    /**
     * Checks the ISA fields delivered as INTERCHANGE attributes against hard-coded definitions and
     * code dictionaries. Every error is placed at segment 1 with transaction and group positions
     * 0. A missing field yields RequiredElement, a bad format yields the data validator's error,
     * and an unknown code yields ElementCodeMatch.
     */
    private void validateISA(final EDIAttributes attributes) {
        ElementLevelComplianceError ce;
        if (!isX12) return;

        String isa01 = attributes.getValue("AuthorizationQual");
        if (hasData(isa01)) {
            // Dictionary keys join a dictionary id and the value with a pipe; an absent entry
            // means the value is not a known code.
            DictionaryEntry entry = codeDictionary.getEntry("I01|" + isa01);
            if (entry == null) {
                ce = new ElementCodeMatch(
                        "ISA-1",
                        "ISA",
                        1,
                        0, 1,
                        null,
                        "ISA-1",
                        isa01);
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement(
                    "ISA-1", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String isa03 = attributes.getValue("SecurityQual");
        if (hasData(isa03)) {
            // A throwaway definition lets the shared data validator check the value as type ID of
            // exactly 2 characters.
            ElementInSegment elementInSegment = new ElementInSegment(
                    "ISA-3",
                    "Security Qualifier",
                    0, null, true);
            elementInSegment.setDataType(DataType.ID);
            elementInSegment.setMinimumLength(2);
            elementInSegment.setMaximumLength(2);
            ce = dataValidator.validateDataForDataType(elementInSegment, isa03);
            if (ce != null) {
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            } else {
                // The code lookup runs only after the format check passes, so a malformed value
                // yields just one error.
                DictionaryEntry entry = codeDictionary.getEntry("I03|" + isa03);
                if (entry == null) {
                    ce = new ElementCodeMatch(
                            "ISA-3",
                            "ISA",
                            1,
                            0, 1,
                            null,
                            "ISA-3",
                            isa03);
                    ce.setSegmentPosition(1);
                    ce.setTransactionPosition(0);
                    ce.setFunctionalGroupPosition(0);
                    emit(ce);
                }
            }
        } else {
            ce = new RequiredElement(
                    "ISA-3", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        final String date = attributes.getValue("Date");
        if (hasData(date)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "ISA-9",
                    "Interchange Date",
                    0, null, true);
            // Type DT of exactly 6 characters; dates have no code list, so only the format is
            // checked.
            elementInSegment.setDataType(DataType.DT);
            elementInSegment.setMinimumLength(6);
            elementInSegment.setMaximumLength(6);
            ce = dataValidator.validateDataForDataType(elementInSegment, date);
            if (ce != null) {
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement(
                    "ISA-9", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        final String time = attributes.getValue("Time");
        if (hasData(time)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "ISA-10",
                    "Interchange Time",
                    0, null, true);
            // Type TM of exactly 4 characters, checked for format only.
            elementInSegment.setDataType(DataType.TM);
            elementInSegment.setMinimumLength(4);
            elementInSegment.setMaximumLength(4);
            ce = dataValidator.validateDataForDataType(elementInSegment, time);
            if (ce != null) {
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement(
                    "ISA-10", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        // ISA-11 must be one character: either U, or any character that is not a letter, digit or
        // space. For example, U and ^ pass, while X, 5, a blank or a two-character value fail. A
        // missing attribute is not reported.
        String isa11 = attributes.getValue("StandardsId");
        boolean validIsa11 = true;
        if (isa11 != null) {
            if (isa11.length() != 1) validIsa11 = false;
            else {
                char c = isa11.charAt(0);
                if (c != 'U' && (Character.isDigit(c) || Character.isLetter(c) || Character.isSpaceChar(c)))
                    validIsa11 = false;
            }
        }
        if (!validIsa11) {
            ce = new Invalid_ST11(
                    "ISA-11",
                    "ISA",
                    "I65",
                    isa11);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String isa12 = attributes.getValue("Version");
        if (hasData(isa12)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "ISA-12",
                    "Interchange Control Version Number",
                    0, null, true);
            elementInSegment.setDataType(DataType.ID);
            // Exactly 5 characters of type ID are required before the code dictionary lookup.
            elementInSegment.setMinimumLength(5);
            elementInSegment.setMaximumLength(5);
            ce = dataValidator.validateDataForDataType(elementInSegment, isa12);
            if (ce != null) {
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            } else {
                DictionaryEntry entry = codeDictionary.getEntry("I11|" + isa12);
                if (entry == null) {
                    ce = new ElementCodeMatch(
                            "ISA-12",
                            "ISA",
                            1,
                            0, 1,
                            null,
                            "ISA-12",
                            isa12);
                    ce.setSegmentPosition(1);
                    ce.setTransactionPosition(0);
                    ce.setFunctionalGroupPosition(0);
                    emit(ce);
                }
            }
        } else {
            ce = new RequiredElement(
                    "ISA-12", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String isa13 = attributes.getValue("Control");
        // ISA-13 is checked only for presence, not for format.
        if (!hasData(isa13)) {
            ce = new RequiredElement(
                    "ISA-13",
                    0,
                    0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String isa14 = attributes.getValue("AckRequest");
        if (hasData(isa14)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "ISA-14",
                    "Acknowledgment Requested",
                    0, null, true);
            elementInSegment.setDataType(DataType.ID);
            // ISA-14 and ISA-15 are single characters, each looked up in its own dictionary once
            // the format passes.
            elementInSegment.setMinimumLength(1);
            elementInSegment.setMaximumLength(1);
            ce = dataValidator.validateDataForDataType(elementInSegment, isa14);
            if (ce != null) {
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            } else {
                DictionaryEntry entry = codeDictionary.getEntry("I13|" + isa14);
                if (entry == null) {
                    ce = new ElementCodeMatch(
                            "ISA-14",
                            "ISA",
                            1,
                            0, 1,
                            null,
                            "ISA-14",
                            isa14);
                    ce.setSegmentPosition(1);
                    ce.setTransactionPosition(0);
                    ce.setFunctionalGroupPosition(0);
                    emit(ce);
                }
            }
        } else {
            ce = new RequiredElement("ISA-14", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String isa15 = attributes.getValue("TestIndicator");
        if (hasData(isa15)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "ISA-15",
                    "Test Indicator",
                    0, null, true);
            elementInSegment.setDataType(DataType.ID);
            elementInSegment.setMinimumLength(1);
            elementInSegment.setMaximumLength(1);
            ce = dataValidator.validateDataForDataType(elementInSegment, isa15);
            if (ce != null) {
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            } else {
                DictionaryEntry entry = codeDictionary.getEntry("I14|" + isa15);
                if (entry == null) {
                    ce = new ElementCodeMatch(
                            "ISA-15",
                            "ISA",
                            1,
                            0, 1, null,
                            "ISA-15",
                            isa15);
                    ce.setSegmentPosition(1);
                    ce.setTransactionPosition(0);
                    ce.setFunctionalGroupPosition(0);
                    emit(ce);
                }
            }
        } else {
            ce = new RequiredElement(
                    "ISA-15", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }
    }

    /**
     * Presence is judged on the trimmed value, so surrounding spaces do not decide it. GS-1, GS-5
     * and GS-6 instead call FixedLength.isPresent on the raw value.
     */
    private boolean hasData(final String text) {
        return FixedLength.isPresent(FixedLength.emptyIfNull(text).trim());
    }

    /**
     * Checks one interchange address. nextAddressIsSender picks the ISA-5/ISA-6 pair or the
     * ISA-7/ISA-8 pair, so the preceding SENDER or RECEIVER event decides the names in any error.
     * The qualifier gets the format check and then the dictionary check, while the address gets
     * only a presence check.
     */
    private void validateAddress(final EDIAttributes attributes) {
        ElementLevelComplianceError ce;
        if (!isX12) return;

        final String qualifier = attributes.getValue("Qual");
        final String address = attributes.getValue("Id");
        final String elementName = nextAddressIsSender ? "ISA-5" : "ISA-7";

        if (hasData(qualifier)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    elementName,
                    "Interchange ID Qualifier",
                    0, null, true);
            elementInSegment.setDataType(DataType.ID);
            elementInSegment.setMinimumLength(2);
            elementInSegment.setMaximumLength(2);
            ce = dataValidator.validateDataForDataType(elementInSegment, qualifier);

            if (ce != null) {
                ce.setSegmentPosition(1);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            } else {
                DictionaryEntry entry = codeDictionary.getEntry("I05|" + qualifier);
                if (entry == null) {
                    ce = new ElementCodeMatch(elementName, "ISA", 1, 0, 1, null, elementName, qualifier);
                    ce.setSegmentPosition(1);
                    ce.setTransactionPosition(0);
                    ce.setFunctionalGroupPosition(0);
                    emit(ce);
                }
            }
        } else {
            ce = new RequiredElement(elementName, 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        if (!hasData(address)) {
            ce = new RequiredElement(nextAddressIsSender ? "ISA-6" : "ISA-8", 0, 0, 1, "ISA", null);
            ce.setSegmentPosition(1);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }
    }

    /**
     * Checks GS fields from GROUP attributes, placing each error at segment 2 with transaction and
     * group positions 0. It also records GS-1 in currentGroupType, which validateST later compares
     * with the transaction type.
     */
    private void validateGS(EDIAttributes attributes) {
        ComplianceError ce;
        if (!isX12) return;

        String gs01 = attributes.getValue("GroupType");
        // A present GS-1 is recorded before it is validated, so even an invalid code is what later
        // ST checks compare against.
        if (FixedLength.isPresent(gs01)) {
            currentGroupType = gs01;
            ElementInSegment elementInSegment = new ElementInSegment(
                    "GS-1",
                    "Functional Identifier Code",
                    0, "479", true);
            elementInSegment.setDataType(DataType.ID);
            elementInSegment.setMinimumLength(2);
            elementInSegment.setMaximumLength(2);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs01);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            } else {
                DictionaryEntry entry = codeDictionary.getEntry("479|" + gs01);
                if (entry == null) {
                    ce = new ElementCodeMatch(
                            "GS-1",
                            "GS",
                            2,
                            0, 1, null,
                            "GS-1",
                            gs01);
                    ce.setSegmentPosition(2);
                    ce.setTransactionPosition(0);
                    ce.setFunctionalGroupPosition(0);
                    emit(ce);
                }
            }
        } else {
            ce = new RequiredElement(
                    "GS-1", 0, 0, 1, "GS", gs01);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String gs02 = attributes.getValue("ApplSender");
        if (hasData(gs02)) {
            // GS-2 and GS-3 are AN values of 2 to 15 characters, with no code lookup.
            ElementInSegment elementInSegment = new ElementInSegment(
                    "GS-2",
                    "Application Sender Code",
                    0, "142", true);
            elementInSegment.setDataType(DataType.AN);
            elementInSegment.setMinimumLength(2);
            elementInSegment.setMaximumLength(15);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs02);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement(
                    "GS-2", 0, 0, 1, "GS", null);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        final String gs03 = attributes.getValue("ApplReceiver");
        if (hasData(gs03)) {
            final ElementInSegment elementInSegment = new ElementInSegment("GS-3",
                    "Application Receiver Code",
                    0, "124", true);
            elementInSegment.setDataType(DataType.AN);
            elementInSegment.setMinimumLength(2);
            elementInSegment.setMaximumLength(15);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs03);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement("GS-3", 0, 0, 1, "GS", null);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String gs04 = attributes.getValue("Date");
        if (hasData(gs04)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "GS-4",
                    "Date",
                    0, "373", true);
            elementInSegment.setDataType(DataType.DT);
            // GS-4 must be an 8-character date, unlike the 6-character ISA-9.
            elementInSegment.setMinimumLength(8);
            elementInSegment.setMaximumLength(8);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs04);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement("GS-4", 0, 0, 1, "GS", gs01);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String gs05 = attributes.getValue("Time");
        if (FixedLength.isPresent(gs05)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "GS-5",
                    "Time",
                    0, "337", true);
            elementInSegment.setDataType(DataType.TM);
            elementInSegment.setMinimumLength(4);
            // GS-5 accepts 4 to 8 characters of type TM.
            elementInSegment.setMaximumLength(8);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs05);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement("GS-5", 0, 0, 1, "GS", null);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        String gs06 = attributes.getValue("Control");
        if (FixedLength.isPresent(gs06)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "GS-6",
                    "Group Control Number",
                    0, "28", true);
            elementInSegment.setDataType(DataType.N);
            elementInSegment.setMinimumLength(1);
            // GS-6 is numeric, 1 to 9 digits.
            elementInSegment.setMaximumLength(9);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs06);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement(
                    "GS-6",
                    0,
                    0,
                    1,
                    "GS",
                    null);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        final String gs07 = attributes.getValue("StandardCode");
        // GS-7 is format-checked and then looked up in the dictionary, whereas GS-8 below gets
        // only the format check.
        if (hasData(gs07)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "GS-7",
                    "Responsible Agency Code",
                    0, "455", true);
            elementInSegment.setDataType(DataType.AN);
            elementInSegment.setMinimumLength(1);
            elementInSegment.setMaximumLength(2);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs07);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            } else {
                DictionaryEntry entry = codeDictionary.getEntry("455|" + gs07);
                if (entry == null) {
                    ce = new ElementCodeMatch(
                            "GS-7",
                            "GS",
                            2,
                            0, 1,
                            null,
                            "GS-7",
                            gs07);
                    ce.setSegmentPosition(2);
                    ce.setTransactionPosition(0);
                    ce.setFunctionalGroupPosition(0);
                    emit(ce);
                }
            }
        } else {
            ce = new RequiredElement(
                    "GS-7",
                    0,
                    0,
                    1,
                    "GS",
                    null);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }

        final String gs08 = attributes.getValue("StandardVersion");
        if (hasData(gs08)) {
            ElementInSegment elementInSegment = new ElementInSegment(
                    "GS-8",
                    "Version",
                    0, "480", true);
            elementInSegment.setDataType(DataType.AN);
            elementInSegment.setMinimumLength(1);
            elementInSegment.setMaximumLength(12);
            ce = dataValidator.validateDataForDataType(elementInSegment, gs08);
            if (ce != null) {
                ce.setSegmentPosition(2);
                ce.setTransactionPosition(0);
                ce.setFunctionalGroupPosition(0);
                emit(ce);
            }
        } else {
            ce = new RequiredElement("GS-8", 0, 0, 1, "GS", null);
            ce.setSegmentPosition(2);
            ce.setTransactionPosition(0);
            ce.setFunctionalGroupPosition(0);
            emit(ce);
        }
    }

    /**
     * Checks the ST document type and control number from TRANSACTION attributes, but reports
     * nothing until a GROUP has recorded a group type.
     */
    private void validateST(EDIAttributes attributes) {
        ComplianceError ce;

        if (!FixedLength.isPresent(currentGroupType)) return;

        final String docType = attributes.getValue("DocType");
        if (hasData(docType)) {
            // An unknown document type produces one error. A known type is then compared with the
            // GS-1 code the dictionary expects for it, and a mismatch is reported with both codes.
            DictionaryEntry entry = transactionSetDictionary.getEntry(docType);
            if (entry == null) {
                ce = new InvalidDocumentType_ST01("ST01", "ST", "143", docType);
                setPositions(ce);
                // Positions come from the counters, except that the segment position is set one
                // past the current segment count.
                ce.setSegmentPosition(segmentCount + 1);
                emit(ce);
            } else {
                final String expectedGs01Code = transactionSetDictionary.gs01CodeFor(docType);
                // A null expected code means the dictionary sets no group requirement, so any GS-1
                // is accepted.
                if (expectedGs01Code != null) {
                    if (!currentGroupType.equals(expectedGs01Code)) {
                        ce = new ElementCodeMatch_ST01vsGS01(
                                "ST01", "ST", "143", docType, expectedGs01Code, currentGroupType);
                        setPositions(ce);
                        ce.setSegmentPosition(segmentCount + 1);
                        emit(ce);
                    }
                }
            }
        }

        final String controlNumber = attributes.getValue("Control");
        if (hasData(controlNumber)) {
            // ST02 must be 4 to 9 characters long. For example, 123 is reported with the last flag
            // false and 1234567890 with it true, while 1234 through 123456789 pass.
            if (controlNumber.length() < 4) {
                ce = new ElementValueLength(
                        "ST02", "ST", 456, 456, 456, null, controlNumber, 4, 9, false);
                setPositions(ce);
                ce.setSegmentPosition(segmentCount + 1);
                emit(ce);
            } else if (controlNumber.length() > 9) {
                ce = new ElementValueLength(
                        "ST02", "ST", 456, 456, 456, null, controlNumber, 4, 9, true);
                setPositions(ce);
                ce.setSegmentPosition(segmentCount + 1);
                emit(ce);
            }
        }
    }

    /**
     * Walks every element definition of the segment that has just ended. A required element with
     * no recorded data yields RequiredElement, and a not-used element with data yields
     * NotUsedElement. Both errors carry the definition's dictionary id.
     */
    private void checkForMissingRequiredElements() {
        ElementLevelComplianceError ce;
        for (AbstractElementInSegment e : elementsInCurrentSegment) {
            // if an element is required and has no data, it's an error
            if (e.isRequired() && !elementsWithData.contains(e)) {
                ce = new RequiredElement(e.getName(),
                        segmentCount,
                        transactionCount,
                        functionalGroupCount,
                        currentSegmentNode.getName(),
                        currentLoopId);
                ce.setDictionaryId(e.getElementId());
                emit(ce);
            } else if (e.isNotUsed() && elementsWithData.contains(e)) {
                // if an element should not be used and has data, it's an error
                ce = new NotUsedElement(e.getName(),
                        segmentCount,
                        transactionCount,
                        functionalGroupCount,
                        currentSegmentNode.getName(),
                        currentLoopId);
                ce.setDictionaryId(e.getElementId());
                emit(ce);
            }
        }
    }

    /**
     * Applies the rule for the segment's name without qualifier. Each group is armed when at least
     * one of its names has data, and a name still left after those with data are removed is
     * reported. For INS with INS-11 present and INS-12 missing, the set shrinks to INS-12; with
     * neither or both present, nothing is reported.
     */
    private void checkConditionals() {
        final String segmentName = currentSegmentNode.getName();
        final String segmentBaseName = NameConverter.beforeFirstHyphen(segmentName);

        final ConditionalRule rule = conditionalRuleSet.get(segmentBaseName);
        if (rule == null) return; // segment does not have a conditional rule

        for (List<String> r : rule.getRules()) {
            final Set<String> codependents = new HashSet<>();
            // A fresh copy is made for each group, because names are removed from it as they are
            // found.
            codependents.addAll(r);

            boolean armed = false;

            for (AbstractElementInSegment e : elementsWithData) {
                final String name = e.getName();
                if (codependents.contains(name)) {
                    armed = true;
                    codependents.remove(name);
                }
            }

            if (armed && codependents.size() > 0) {
                // Only one remaining name per group is reported, taken from the set's iterator.
                final ElementLevelComplianceError ce = new ConditionalElements(codependents.iterator().next(),
                        segmentCount,
                        transactionCount,
                        functionalGroupCount,
                        currentSegmentNode.getName(),
                        currentLoopId,
                        "INS-11, INS-12");
                emit(ce);
            }
        }
    }

    /**
     * Reports each required sub-element of the current composite that is not in
     * subElementsWithData, positioned with the counters and the current loop id.
     */
    private void checkForMissingRequiredSubElements() {
        if (!currentElement.isComposite()) return;

        CompositeElementInSegment composite = (CompositeElementInSegment) currentElement;
        List<ElementInSegment> subElements = composite.getSubElements();

        for (ElementInSegment e : subElements) {
            if (e.isRequired() && !subElementsWithData.contains(e)) {
                final RequiredElement ce = new RequiredElement(e.getName(),
                        segmentCount,
                        transactionCount,
                        functionalGroupCount,
                        currentSegmentNode.getName(),
                        currentLoopId);
                ce.setDictionaryId(e.getElementId());
                emit(ce);
            }
        }
    }

    /**
     * Returns the handler's own list, so errors emitted after the call still appear in it.
     */
    public List<ComplianceError> getComplianceErrors() {
        return complianceErrors;
    }

    /**
     * Stamps an error with the current segment, transaction and group counters. Callers that need
     * a different segment position set it afterwards, as the loop and ST checks do.
     */
    private void setPositions(final ComplianceError ce) {
        ce.setSegmentPosition(segmentCount);
        ce.setTransactionPosition(transactionCount);
        ce.setFunctionalGroupPosition(functionalGroupCount);
    }

    /**
     * Each error is written to the report with a *** prefix via EdiTransformer.log, then kept for
     * getComplianceErrors.
     */
    private void emit(final ComplianceError complianceError) {
        EdiTransformer.log("*** " + complianceError, report);
        complianceErrors.add(complianceError);
    }
}

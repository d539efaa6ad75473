/*
 * Validates a stream of interchange events against EDI models and code dictionaries; the events
 * are start and end callbacks carrying a tag type, an Id attribute and a value. Errors are written
 * to the writer and kept in a list. INTERCHANGE, GROUP and ADDRESS events check ANSI envelope
 * fields one at a time, and TRANSACTION picks a model and seeds a stack of ModelCursor objects.
 * LOOP and SEGMENT events match names against the cursor on top of that stack. ELEMENT and
 * SUB_ELEMENT validate values and record what was seen, so the matching end events can report
 * missing required elements and broken conditional rules. The counters segmentIndex,
 * transactionIndex and groupIndex give each error its location, and the interchange, group and
 * transaction headers are printed only just before the first message that falls under them.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.x12.transaction.TransactionSetDictionary;
import com.melvador.edireader.error.element.CompositeDelimiterError;
import com.melvador.edireader.error.element.ConditionalRuleError;
import com.melvador.edireader.error.element.ElementError;
import com.melvador.edireader.error.element.FunctionalCodeError;
import com.melvador.edireader.error.element.InvalidCodeError;
import com.melvador.edireader.error.element.IsaRepetitionSeparatorError;
import com.melvador.edireader.error.element.LengthError;
import com.melvador.edireader.error.element.MissingElementError;
import com.melvador.edireader.error.element.NotUsedElementError;
import com.melvador.edireader.error.element.TooManyElementsError;
import com.melvador.edireader.error.element.TransactionSetIdError;
import com.melvador.edireader.error.segment.UnknownSegmentError;
import com.melvador.edireader.error.RecoverableSyntaxException;
import com.melvador.edireader.elaborator.sax.model.XmlTagType;
import com.melvador.edireader.model.AbstractElement;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.CompositeElement;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.SegmentDefinition;
import com.melvador.edireader.model.rules.ConditionRule;
import com.melvador.edireader.model.rules.RuleViolation;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.Versions;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Convenience class for testing a stream of interchanges
 */
@SuppressWarnings({"TypeMayBeWeakened"})
public final class InterchangeValidator extends ValidatorBase {

    // Errors in the order they were reported; addSegment appends to it and getSegments returns
    // this same list.
    private final List segments = new ArrayList();
    // Registry consulted at each TRANSACTION to choose the model for that transaction's document
    // type and version.
    private final EdiModelRegistry modelRegistry;
    // Every report line, from addSegment, reportEnvelopeError and logMessage, goes to this writer
    // through ReportWriter.
    private final Writer writer;
    // Checks one value against an element definition's data type and length; its standard is
    // updated at each INTERCHANGE event.
    private final ElementValidator elementValidator;
    // Looked up with keys made of a code list name, a pipe and the value, for example "I05|ZZ" for
    // an ISA qualifier of "ZZ".
    private final ElementCodeDictionary codeLookup = new ElementCodeDictionary();
    // Gives the entry for a transaction set id and, through gs01CodeFor, the functional code that
    // its group is expected to carry.
    private final TransactionSetDictionary transactionCodes = new TransactionSetDictionary();

    // Filled by GROUP through addGroup and by TRANSACTION through addToLastGroup, so a transaction
    // is filed under the group that came before it.
    private final SegmentGroups interchangeTracker = new SegmentGroups();

    // Raw Standard attribute of the current interchange; isStandard compares standard names
    // against this string.
    private String standardName;
    // Set false at TRANSACTION when no model is found; while false, LOOP, SEGMENT, ELEMENT and
    // SUB_ELEMENT events and their ends do nothing except count segments.
    private boolean validating = true;
    // Version used to choose a model: GS-8 cut to six characters for ANSI, and the group's
    // StandardVersion or the transaction's Version plus Release for EDIFACT.
    private String version;
    // Loop name attached to element and rule errors; it is cleared at the end of a transaction and
    // refilled from the top of loopStack.
    private String currentLoop;
    // Last nonempty GroupType; the ST checks in TRANSACTION run only while this holds text, and it
    // is not cleared when a later group has no GroupType.
    private String functionalCode;

    // Definition of the segment now open, set at each SEGMENT start and read by ELEMENT,
    // SUB_ELEMENT and the end-of-segment checks.
    private SegmentDefinition segmentModel;
    // Element matched by the latest ELEMENT event; it is passed back into findElement as the point
    // to continue from.
    private AbstractElement currentElement;
    // Composite whose sub-elements SUB_ELEMENT searches; it is set only when a composite element
    // starts and is not cleared when a flat element follows.
    private CompositeElement currentComposite;
    private List segmentFields;
    // One iterator over segmentFields shared by all ELEMENT events of a segment, so each lookup
    // resumes where the previous one stopped.
    private Iterator fieldIterator;
    // Moves only forward through the composite's sub-elements, so a sub-element that arrives after
    // a later one in model order is not found and is skipped.
    private Iterator compositeIterator;
    // Elements and composites that carried a nonempty value in the current segment; end of SEGMENT
    // uses it for missing-element checks and rule positions.
    private Set seenElements = new HashSet();
    // Element name mapped to its value for the current segment; it is cleared at every segment
    // start and end.
    private final Map elementValues = new TreeMap();
    // Sub-elements with a value in the composite now open; it is cleared at every ELEMENT start so
    // each composite sees only its own.
    private final Set seenSubElements = new HashSet();
    // One ModelCursor per open loop; TRANSACTION pushes the cursor for the "top" group at the
    // bottom, LOOP pushes and end LOOP pops.
    private final Stack loopStack = new Stack();

    // Position of the current segment within its transaction, starting from 1; it is reset at
    // TRANSACTION and GROUP and raised on every SEGMENT, even when not validating.
    private int segmentIndex;
    // Transaction number within the group; GROUP resets it to 0 and TRANSACTION raises it before
    // use, so the first one is 1.
    private int transactionIndex;
    // Group number within the interchange; INTERCHANGE resets it to 0, GROUP raises it, and a
    // transaction with no group before it forces it to 1.
    private int groupIndex;

    // Counts interchanges across the whole stream; the count appears in the interchange header,
    // which keeps every header's text distinct.
    private int interchangeCount;

    // Set by SENDER and RECEIVER events and read by the next ADDRESS event to choose between
    // ISA-5/ISA-6 and ISA-7/ISA-8.
    private boolean isSender;

    // Header text for each level, built when that level starts; emitHeaders prints one only if it
    // differs from the matching last* field.
    private String interchangeHeader;
    private String groupHeader;
    private String transactionHeader;
    // Text last printed at each level; a header is printed again only after its current text has
    // changed.
    private String lastInterchangeHeader;
    private String lastGroupHeader;
    private String lastTransactionHeader;

    // The model field is inherited; it starts as the registry's single model and TRANSACTION later
    // replaces it, while the ElementValidator is built once with this starting model.
    public InterchangeValidator(EdiModelRegistry modelRegistry, Writer msgWriter) {
        super(false);

        this.modelRegistry = modelRegistry;
        model = modelRegistry.getSingleModel();
        writer = msgWriter;
        elementValidator = new ElementValidator(model);
    }

    /**
     * @return the tracker of the interchanges, groups and transactions encountered
     */
    public final SegmentGroups getInterchangeTracker() {

        // Returns the tracker itself, which keeps filling as later GROUP and TRANSACTION events
        // arrive.
        return interchangeTracker;
    }

    // Overridden methods

    @Override
    public final void start(String namespaceURI, String localName, String qName, EDIAttributes attrs) {

        // Id holds the segment, loop or element identifier depending on which tag started.
        String id = attrs.getValue("Id");
        // Maps the tag's local name to the event kind that the switch below acts on.
        XmlTagType type = XmlTagType.fromName(localName);
        @SuppressWarnings("DuplicateStringLiteralInspection")
        String value;

        switch (type) {
            case RECEIVER:
                // Only records the direction; the ADDRESS event that follows does the checking.
                isSender = false;
                break;

            case SENDER:
                isSender = true;
                break;

            case ADDRESS:
                // EDIFACT addresses are not checked at all.
                if (isStandard(EDIStandard.EDIFACT)) {
                    return;
                }

                if (isStandard(EDIStandard.ANSI)) {
                    final String qualifier = attrs.getValue("Qual");
                    final String fieldValue = attrs.getValue("Id");
                    // A sender address fills ISA-5 for the qualifier and ISA-6 for the id, and a
                    // receiver fills ISA-7 and ISA-8.
                    final String elementId = isSender ? "ISA-5" : "ISA-7";

                    // A qualifier is first checked as an ID of exactly two characters, and only if
                    // that passes is it looked up in the code dictionary, so one bad value gives
                    // at most one error.
                    if (hasText(qualifier)) {
                        ElementInSegment element = new ElementInSegment(elementId, "Interchange ID Qualifier", 0, null,
                                true);

                        element.setDataType(DataType.ID);
                        element.setMinLength(2);
                        element.setMaxLength(2);

                        final SegmentBase error = elementValidator.validate(element, qualifier);

                        if (error == null) {
                            final CodeEntry entry = codeLookup.lookup("I05|" + qualifier);

                            if (entry == null) {
                                final SegmentBase segmentError = new InvalidCodeError(
                                        elementId, "ISA", 1, 0, 1, null, elementId, qualifier
                                );

                                // Envelope errors are pinned to position 1, transaction 0 and
                                // group 0 instead of using applyPosition, because ISA comes before
                                // any group or transaction.
                                segmentError.setPosition(1);
                                segmentError.setTransactionNumber(0);
                                segmentError.setFunctionalGroup(0);
                                addSegment(segmentError);
                            }
                        } else {
                            error.setPosition(1);
                            error.setTransactionNumber(0);
                            error.setFunctionalGroup(0);
                            addSegment(error);
                        }
                    } else {
                        final SegmentBase error = new MissingElementError(elementId, 0, 0, 1, "ISA", null);

                        error.setPosition(1);
                        error.setTransactionNumber(0);
                        error.setFunctionalGroup(0);
                        addSegment(error);
                    }

                    // The address id itself is only checked for presence, with no type or length
                    // rule.
                    if (!hasText(fieldValue)) {
                        final SegmentBase error = new MissingElementError(
                                isSender ? "ISA-6" : "ISA-8", 0, 0, 1, "ISA", null
                        );

                        error.setPosition(1);
                        error.setTransactionNumber(0);
                        error.setFunctionalGroup(0);
                        addSegment(error);
                    }

                    return;
                }

                // Standards other than ANSI and EDIFACT get no address checks.
                break;

            case SEGMENT:
                // Counted before the validating test so positions stay correct inside a
                // transaction that has no model.
                segmentIndex++;
                if (validating) {

                    // After a transaction ends, currentLoop is null, and the first segment takes
                    // its loop name from the cursor on top of the stack.
                    if (currentLoop == null) {
                        if (loopStack.isEmpty()) {
                            // TRANSACTION seeds the stack only while validating, so an empty stack
                            // here means a segment came with no established loop.
                            throw new RuntimeException("Internal error: empty loop stack while handling segment " + id);
                        }

                        final ModelCursor modelCursor = (ModelCursor) loopStack.peek();

                        currentLoop = modelCursor.getName();
                    }

                    final String nameInModel;
                    // A nameInModel attribute, when present, replaces the Id for the model lookup
                    // and the cursor match.
                    final String nodeName = attrs.getValue("nameInModel");

                    if (Strings.nonEmpty(nodeName)) {
                        nameInModel = nodeName;
                    } else {
                        nameInModel = id;
                    }

                    segmentModel = model.getSegment(nameInModel);

                    if (segmentModel == null) {
                        // An unknown segment is reported and not matched against the loop cursor;
                        // a SegmentFactory built from the id becomes segmentModel so the element
                        // steps can still run.
                        segmentModel = new SegmentFactory(id); // to stop npe later

                        addSegment(new UnknownSegmentError(id, segmentIndex, transactionIndex, groupIndex, null));
                    } else {
                        if (loopStack.isEmpty()) {
                            throw new RuntimeException(
                                    "Internal error: No current loop established to validate segment " + id
                            );
                        }

                        final ModelCursor modelCursor = (ModelCursor) loopStack.peek();
                        // match checks the segment name against the current loop's cursor and
                        // returns an error when it is out of place, or null.
                        final SegmentBase error = modelCursor.match(nameInModel);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        }
                    }

                    // Per-segment state starts fresh: fieldIterator begins at the definition's
                    // first element, and nothing counts as seen yet.
                    segmentFields = segmentModel.getElements();
                    fieldIterator = segmentFields.iterator();
                    currentElement = null;
                    seenElements.clear();
                    elementValues.clear();
                }
                break;

            case LOOP:
                if (!validating) break;
                // The loop id becomes currentLoop before matching, so errors found while inside it
                // carry its name.
                currentLoop = id;

                // A loop is matched as a child of the enclosing cursor; the outermost loop of a
                // transaction is matched against the "top" cursor.
                if (!loopStack.isEmpty()) {
                    ModelCursor modelCursor = (ModelCursor) loopStack.peek();

                    SegmentBase error = modelCursor.match(currentLoop);

                    if (error != null) {
                        applyPosition(error);
                        // The loop's first segment has not been counted yet, so the error points
                        // one past the count; after 3 segments it gets position 4.
                        error.setPosition(segmentIndex + 1);

                        // If the offending name is a group in the model, the error is renamed to
                        // that group's first segment so the report names a segment.
                        String nameInModel = error.getName();
                        com.melvador.edireader.model.SegmentGroup nested = model.getComposite(nameInModel);

                        if (nested != null) {
                            error.setName(nested.getFirstSegment().getName());
                        }

                        addSegment(error);
                    }
                }

                // A loop id with no group in the model stops processing with a RuntimeException
                // instead of carrying on without a cursor.
                com.melvador.edireader.model.SegmentGroup group = model.getComposite(currentLoop);

                if (group == null) {
                    throw new RuntimeException("Internal error: No GroupNode in model for id " + currentLoop);
                }

                // The new cursor walks the group's children; end LOOP pops it and reports whatever
                // it still holds.
                loopStack.push(new ModelCursor(group.getName(), group.getChildren()));
                break;

            case TRANSACTION:
                interchangeTracker.addToLastGroup(attrs);
                transactionIndex++;

                // Built here but printed only when the first message inside this transaction is
                // reported.
                transactionHeader = "    Transaction " + transactionIndex + ": type " + attrs.getValue("DocType")
                        + ", control# " + attrs.getValue("Control");

                // ST01 and ST02 are checked only after a group has supplied a functional code,
                // which only the ANSI branch of GROUP sets.
                if (Strings.nonEmpty(functionalCode)) {
                    final String transactionSetId = attrs.getValue("DocType");

                    if (hasText(transactionSetId)) {
                        // An unknown transaction set id gives TransactionSetIdError; for a known
                        // one, the expected functional code is compared with the group's.
                        final CodeEntry entry = transactionCodes.lookup(transactionSetId);

                        if (entry == null) {
                            SegmentBase segmentError = new TransactionSetIdError(
                                    "ST01", "ST", "143", transactionSetId
                            );

                            applyPosition(segmentError);
                            // segmentIndex is not reset until later in this case, so for the first
                            // transaction after a GROUP this gives position 1.
                            segmentError.setPosition(segmentIndex + 1);
                            addSegment(segmentError);
                        } else {
                            final String fc = transactionCodes.gs01CodeFor(transactionSetId);

                            // When the dictionary expects "AB" and the group says "CD", the error
                            // reports both; a null expected code skips the comparison.
                            if ((fc != null) && !functionalCode.equals(fc)) {
                                SegmentBase segmentError = new FunctionalCodeError(
                                        "ST01", "ST", "143", transactionSetId, fc, functionalCode
                                );

                                applyPosition(segmentError);
                                segmentError.setPosition(segmentIndex + 1);
                                addSegment(segmentError);
                            }
                        }
                    } else {
                        SegmentBase segmentError = new TransactionSetIdError(
                                "ST01", "ST", "143", transactionSetId
                        );

                        applyPosition(segmentError);
                        segmentError.setPosition(segmentIndex + 1);
                        addSegment(segmentError);
                    }

                    final String control = attrs.getValue("Control");

                    if (hasText(control)) {
                        // The control number must be 4 to 9 characters: "123" is reported as too
                        // short (last flag false) and "1234567890" as too long (true).
                        if (control.length() < 4) {
                            SegmentBase segmentError = new LengthError(
                                    "ST02", "ST", 456, 456, 456, null, control, 4, 9, false
                            );

                            applyPosition(segmentError);
                            segmentError.setPosition(segmentIndex + 1);
                            addSegment(segmentError);
                        } else if (control.length() > 9) {
                            SegmentBase segmentError = new LengthError(
                                    "ST02", "ST", 456, 456, 456, null, control, 4, 9, true
                            );

                            applyPosition(segmentError);
                            segmentError.setPosition(segmentIndex + 1);
                            addSegment(segmentError);
                        }
                    }
                }

                final String docType = attrs.getValue("DocType");

                // For EDIFACT the version is Version and Release joined, so "D" and "96A" give
                // "D96A"; ANSI keeps the version set by GROUP.
                if (isStandard(EDIStandard.EDIFACT)) {
                    version = attrs.getValue("Version") + attrs.getValue("Release");
                }

                // chooseModel receives the current model and the registry; a null result turns
                // validation off for this transaction only.
                model = EdiModelRegistry.chooseModel(docType, version, model, modelRegistry);

                if (model == null) {
                    validating = false;
                    // Headers are printed first so the notice appears under its own transaction.
                    emitHeaders();
                    logMessage("      *** No validation model available for transaction " + docType + " version " +
                            version + ". Continuing without full validation for this transaction.");
                } else {
                    validating = true;

                    model.getTypeCode();
                }

                // A transaction with no group before it is still counted as group 1.
                if (groupIndex == 0) {
                    groupIndex = 1;
                }

                // Resetting the count and the stack makes each transaction start its positions at
                // 1 and its matching from the "top" group.
                segmentIndex = 0;
                loopStack.clear();

                if (validating) {
                    // Every model used for validation must define a "top" composite, since its
                    // cursor is pushed unchecked.
                    com.melvador.edireader.model.SegmentGroup g = model.getComposite("top");

                    loopStack.push(new ModelCursor(g.getName(), g.getChildren()));
                }

                break;

            case GROUP:
                // A new group resets the segment and transaction counters, so positions and
                // transaction numbers restart within it.
                interchangeTracker.addGroup(attrs);
                groupIndex++;
                segmentIndex = 0;
                transactionIndex = 0;

                // For ANSI, GS-1 to GS-8 are checked in turn and the case ends at the break after
                // GS-8, skipping the EDIFACT and log steps.
                if (isStandard(EDIStandard.ANSI)) {
                    groupHeader = "  Functional group " + groupIndex + ": type " + attrs.getValue("GroupType") +
                            ", control# " + attrs.getValue("Control") + ", version " + attrs.getValue("StandardVersion");
                    // Clearing the transaction header keeps the previous transaction's line from
                    // being printed under the new group.
                    transactionHeader = null;

                    final String standardVersion = attrs.getValue("StandardVersion");

                    value = attrs.getValue("GroupType");
                    final String groupType = value;
                    // functionalCode changes only when GroupType holds a value, so an empty one
                    // leaves the previous group's code in place.
                    if (Strings.nonEmpty(value)) {
                        functionalCode = value;

                        final ElementInSegment element = new ElementInSegment("GS-1", "Functional Identifier Code", 0,
                                "479", true);

                        element.setDataType(DataType.ID);
                        element.setMinLength(2);
                        element.setMaxLength(2);

                        // Type and length are checked first; the code list lookup with "479|" and
                        // the value runs only if that check passes.
                        final ElementError error = elementValidator.validate(element, value);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        } else {
                            final CodeEntry entry = codeLookup.lookup("479|" + value);

                            if (entry == null) {
                                // Errors built directly here take their location from the
                                // constructor arguments, with segmentIndex 0 at the start of the
                                // group.
                                addSegment(new InvalidCodeError(
                                        "GS-1", "GS", segmentIndex, transactionIndex, groupIndex, null, "GS-1", value
                                ));
                            }
                        }
                    } else {
                        addSegment(new MissingElementError("GS-1", segmentIndex, transactionIndex, groupIndex, "GS", value));
                    }

                    value = attrs.getValue("ApplSender");
                    if (hasText(value)) {
                        final ElementInSegment element = new ElementInSegment("GS-2", "Application Sender Code", 0,
                                "142", true);

                        element.setDataType(DataType.AN);
                        element.setMinLength(2);
                        // The maximum length is 12 when Versions.isEarlierThan reports 3020 for the
                        // group version, and 15 otherwise.
                        element.setMaxLength(Versions.isEarlierThan(standardVersion, 3020) ? 12 : 15);

                        final ElementError error = elementValidator.validate(element, value);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);

                        }
                    } else {
                        addSegment(new MissingElementError("GS-2", segmentIndex, transactionIndex, groupIndex, "GS", null));
                    }

                    // The assignment inside the test loads ApplReceiver into value and checks it
                    // in one step; the GS checks below follow the same pattern.
                    if (hasText(value = attrs.getValue("ApplReceiver"))) {
                        final ElementInSegment element = new ElementInSegment("GS-3", "Application Receiver Code", 0,
                                "124", true);

                        element.setDataType(DataType.AN);
                        element.setMinLength(2);
                        element.setMaxLength(Versions.isEarlierThan(standardVersion, 3020) ? 12 : 15);

                        final ElementError error = elementValidator.validate(element, value);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        }
                    } else {
                        addSegment(new MissingElementError("GS-3", segmentIndex, transactionIndex, groupIndex, "GS", null));
                    }

                    if (hasText(value = attrs.getValue("Date"))) {
                        final ElementInSegment element = new ElementInSegment("GS-4", "Date", 0, "373", true);

                        // The same date value passes the 6-digit check and fails the 8-digit one,
                        // so the group version decides the result.
                        element.setDataType(DataType.DT);

                        // The date is 6 digits when Versions.isEarlierThan reports 4010, and 8
                        // otherwise.
                        if (Versions.isEarlierThan(standardVersion, 4010)) {
                            element.setMinLength(6);
                            element.setMaxLength(6);
                        } else {
                            element.setMinLength(8);
                            element.setMaxLength(8);
                        }

                        final ElementError error = elementValidator.validate(element, value);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        }
                    } else {
                        addSegment(new MissingElementError("GS-4", segmentIndex, transactionIndex, groupIndex, "GS", groupType));
                    }

                    if (Strings.nonEmpty(value = attrs.getValue("Time"))) {
                        final ElementInSegment element = new ElementInSegment("GS-5", "Time", 0, "337", true);

                        element.setDataType(DataType.TM);
                        element.setMinLength(4);

                        // Max length is 4 when isEarlierThan reports 3020, 6 when it reports 3040
                        // but not 3020, and 8 otherwise; min is always 4.
                        if (Versions.isEarlierThan(standardVersion, 3020)) {
                            element.setMaxLength(4);
                        } else if (Versions.isEarlierThan(standardVersion, 3040)) {
                            element.setMaxLength(6);
                        } else {
                            element.setMaxLength(8);
                        }

                        final ElementError error = elementValidator.validate(element, value);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        }
                    } else {
                        addSegment(new MissingElementError("GS-5", segmentIndex, transactionIndex, groupIndex, "GS", null));
                    }

                    if (Strings.nonEmpty(value = attrs.getValue("Control"))) {
                        // The group control number must be numeric, 1 to 9 digits.
                        final ElementInSegment element = new ElementInSegment("GS-6", "Group Control Number", 0, "20", true);

                        element.setDataType(DataType.N);
                        element.setMinLength(1);
                        element.setMaxLength(9);

                        final ElementError error = elementValidator.validate(element, value);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        }
                    } else {
                        addSegment(new MissingElementError("GS-6", segmentIndex, transactionIndex, groupIndex, "GS", null));
                    }

                    if (hasText(value = attrs.getValue("StandardCode"))) {
                        final ElementInSegment element = new ElementInSegment("GS-7", "Responsible Agency Code", 0, "455", true);

                        element.setDataType(DataType.AN);
                        element.setMinLength(1);
                        element.setMaxLength(2);

                        final ElementError error = elementValidator.validate(element, value);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        } else {
                            final CodeEntry entry = codeLookup.lookup("455|" + value);

                            if (entry == null) {
                                addSegment(new InvalidCodeError(
                                        "GS-7", "GS", segmentIndex, transactionIndex, groupIndex, null, "GS-7", value
                                ));
                            }
                        }
                    } else {
                        addSegment(new MissingElementError("GS-7", segmentIndex, transactionIndex, groupIndex, "GS", null));
                    }

                    // The model-choice version is taken from GS-8 and cut to six characters, so
                    // "ABCDEFGH" becomes "ABCDEF", while the check below uses the full value.
                    version = standardVersion;

                    if (hasText(standardVersion)) {
                        if (version.length() > 6) {
                            version = version.substring(0, 6);
                        }

                        final ElementInSegment element = new ElementInSegment("GS-8", "Version", 0, "480", true);

                        element.setDataType(DataType.AN);
                        element.setMinLength(1);
                        element.setMaxLength(12);

                        // The full standardVersion, not the cut one, is validated against the 1 to
                        // 12 length range.
                        final ElementError error = elementValidator.validate(element, standardVersion);

                        if (error != null) {
                            applyPosition(error);
                            addSegment(error);
                        }
                    } else {
                        addSegment(new MissingElementError("GS-8", segmentIndex, transactionIndex, groupIndex, "GS", null));
                    }

                    break;
                }

                if (isStandard(EDIStandard.EDIFACT)) {
                    // EDIFACT groups only record their version, which a later transaction may
                    // replace with its Version and Release.
                    version = attrs.getValue("StandardVersion");
                    break;
                }

                // Groups of other standards are logged without any checks.
                logMessage("Functional group " + groupIndex + " within interchange " + interchangeCount);
                break;

            case INTERCHANGE:
                interchangeCount++;

                // standardName drives every isStandard test. It must be set before any ANSI or
                // EDIFACT branch below, and before the ADDRESS, GROUP and TRANSACTION events that
                // follow.
                standardName = attrs.getValue("Standard");
                // This must come before the ANSI and EDIFACT branches below, since isStandard
                // reads standardName.
                setStandard(EDIStandard.fromName(standardName));
                elementValidator.setStandard(getStandard());

                // "ANSI X.12" in the standard name is shortened to "X12" in the printed header.
                interchangeHeader = "Interchange " + interchangeCount + ": " + standardName.replace("ANSI X.12",
                        "X12") + ", control# " + attrs.getValue("Control");
                // Clearing both lower headers keeps lines from the previous interchange from
                // printing under this one.
                transactionHeader = groupHeader = null;

                if (isStandard(EDIStandard.ANSI)) {
                    if (hasText(value = attrs.getValue("AuthorizationQual"))) {
                        final ElementInSegment element = new ElementInSegment("ISA-1", "Authorization Qualifier", 0, null, true);

                        element.setDataType(DataType.ID);
                        element.setMinLength(2);
                        element.setMaxLength(2);

                        final SegmentBase error = elementValidator.validate(element, value);

                        if (error == null) {
                            final CodeEntry entry = codeLookup.lookup("I01|" + value);

                            if (entry == null) {
                                final SegmentBase segmentError = new InvalidCodeError(
                                        "ISA-1", "ISA", 1, 0, 1, null, "ISA-1", value
                                );

                                segmentError.setPosition(1);
                                segmentError.setTransactionNumber(0);
                                segmentError.setFunctionalGroup(0);
                                addSegment(segmentError);
                            }
                        } else {
                            error.setPosition(1);
                            error.setTransactionNumber(0);
                            error.setFunctionalGroup(0);
                            addSegment(error);
                        }
                    } else {
                        final SegmentBase error = new MissingElementError("ISA-1", 0, 0, 1, "ISA", null);

                        error.setPosition(1);
                        error.setTransactionNumber(0);
                        error.setFunctionalGroup(0);
                        addSegment(error);
                    }

                    // ISA-2 is checked by length first: longer than 10 gives LengthError with flag
                    // true, shorter gives flag false, and only exactly 10 goes on to the type
                    // check.
                    value = attrs.getValue("Authorization");

                    if (value.length() > 10) {
                        final SegmentBase error = new LengthError("ISA-2", "ISA", 0, 0, 1, null, value, 10, 10, true);

                        error.setPosition(1);
                        error.setTransactionNumber(0);
                        error.setFunctionalGroup(0);
                        addSegment(error);
                    } else if (value.length() < 10) {
                        final SegmentBase error = new LengthError("ISA-2", "ISA", 0, 0, 1, null, value, 10, 10, false);

                        error.setPosition(1);
                        error.setTransactionNumber(0);
                        error.setFunctionalGroup(0);
                        addSegment(error);
                    } else {
                        final ElementInSegment element = new ElementInSegment("ISA-2", "Authorization Information", 0, null, true);

                        element.setDataType(DataType.AN);
                        element.setMinLength(10);
                        element.setMaxLength(10);

                        final SegmentBase error = elementValidator.validate(element, value);

                        if (error != null) {
                            error.setPosition(1);
                            error.setTransactionNumber(0);
                            error.setFunctionalGroup(0);
                            addSegment(error);
                        }
                    }

                    if (hasText(value = attrs.getValue("SecurityQual"))) {
                        final ElementInSegment element = new ElementInSegment("ISA-3", "Security Qualifier", 0, null, true);

                        element.setDataType(DataType.ID);
                        element.setMinLength(2);
                        element.setMaxLength(2);

                        final SegmentBase error = elementValidator.validate(element, value);

                        if (error == null) {
                            final CodeEntry entry = codeLookup.lookup("I03|" + value);

                            if (entry == null) {
                                final SegmentBase segmentError = new InvalidCodeError(
                                        "ISA-3", "ISA", 1, 0, 1, null, "ISA-3", value
                                );

                                segmentError.setPosition(1);
                                segmentError.setTransactionNumber(0);
                                segmentError.setFunctionalGroup(0);
                                addSegment(segmentError);
                            }
                        } else {
                            error.setPosition(1);
                            error.setTransactionNumber(0);
                            error.setFunctionalGroup(0);
                            addSegment(error);
                        }
                    } else {
                        final SegmentBase error = new MissingElementError("ISA-3", 0, 0, 1, "ISA", null);

                        error.setPosition(1);
                        error.setTransactionNumber(0);
                        error.setFunctionalGroup(0);
                        addSegment(error);
                    }

                    value = attrs.getValue("Security");

                    // ISA-4 has no presence check; its value goes straight to the validator with
                    // an exact length of 10.
                    final ElementInSegment element = new ElementInSegment("ISA-4", "Security Information", 0, null, true);

                    element.setDataType(DataType.AN);
                    element.setMinLength(10);
                    element.setMaxLength(10);

                    final SegmentBase error = elementValidator.validate(element, value);

                    if (error != null) {
                        error.setPosition(1);
                        error.setTransactionNumber(0);
                        error.setFunctionalGroup(0);
                        addSegment(error);
                    }

                    if (hasText(value = attrs.getValue("Date"))) {
                        final ElementInSegment element1 = new ElementInSegment("ISA-9", "Interchange Date", 0, null, true);

                        element1.setDataType(DataType.DT);
                        element1.setMinLength(6);
                        element1.setMaxLength(6);

                        final SegmentBase error1 = elementValidator.validate(element1, value);

                        if (error1 != null) {
                            error1.setPosition(1);
                            error1.setTransactionNumber(0);
                            error1.setFunctionalGroup(0);
                            addSegment(error1);
                        }
                    } else {
                        final SegmentBase error1 = new MissingElementError("ISA-9", 0, 0, 1, "ISA", null);

                        error1.setPosition(1);
                        error1.setTransactionNumber(0);
                        error1.setFunctionalGroup(0);
                        addSegment(error1);
                    }

                    if (hasText(value = attrs.getValue("Time"))) {
                        final ElementInSegment element1 = new ElementInSegment("ISA-10", "Interchange Time", 0, null, true);

                        element1.setDataType(DataType.TM);
                        element1.setMinLength(4);
                        element1.setMaxLength(4);

                        final SegmentBase error1 = elementValidator.validate(element1, value);

                        if (error1 != null) {
                            error1.setPosition(1);
                            error1.setTransactionNumber(0);
                            error1.setFunctionalGroup(0);
                            addSegment(error1);
                        }
                    } else {
                        final SegmentBase error1 = new MissingElementError("ISA-10", 0, 0, 1, "ISA", null);

                        error1.setPosition(1);
                        error1.setTransactionNumber(0);
                        error1.setFunctionalGroup(0);
                        addSegment(error1);
                    }

                    // This local version holds StandardsId and hides the field of the same name,
                    // so the model version is not changed here.
                    String version = attrs.getValue("StandardsId");
                    // accepted: absent, or a single 'U' or a single character that is no letter, digit or space
                    boolean validStandardsId = version == null || (version.length() == 1 && (
                            version.charAt(0) == 'U' ||
                                    !(Character.isDigit(version.charAt(0)) ||
                                            Character.isLetter(version.charAt(0)) ||
                                            Character.isSpaceChar(version.charAt(0)))));

                    if (!validStandardsId) {
                        // With the rule above, "A", "7" or a space is reported, while "U" or "^"
                        // is accepted.
                        final SegmentBase error1 = new IsaRepetitionSeparatorError("ISA-11", "ISA", "I65", version);

                        error1.setPosition(1);
                        error1.setTransactionNumber(0);
                        error1.setFunctionalGroup(0);
                        addSegment(error1);
                    }

                    if (hasText(value = attrs.getValue("Version"))) {
                        final ElementInSegment element1 = new ElementInSegment("ISA-12", "Interchange Control Version Number", 0, null, true);
                        element1.setDataType(DataType.ID);
                        element1.setMinLength(5);
                        element1.setMaxLength(5);

                        final SegmentBase error1 = elementValidator.validate(element1, value);
                        if (error1 != null) {
                            error1.setPosition(1);
                            error1.setTransactionNumber(0);
                            error1.setFunctionalGroup(0);
                            addSegment(error1);
                        } else {
                            // A version number that passes type and length is still checked
                            // against the "I11" code list.
                            final CodeEntry entry = codeLookup.lookup("I11|" + value);
                            if (entry == null) {
                                final SegmentBase segmentError = new InvalidCodeError(
                                        "ISA-12", "ISA", 1, 0, 1, null, "ISA-12", value
                                );

                                segmentError.setPosition(1);
                                segmentError.setTransactionNumber(0);
                                segmentError.setFunctionalGroup(0);
                                addSegment(segmentError);
                            }
                        }
                    } else {
                        final SegmentBase error1 = new MissingElementError("ISA-12", 0, 0, 1, "ISA", null);

                        error1.setPosition(1);
                        error1.setTransactionNumber(0);
                        error1.setFunctionalGroup(0);
                        addSegment(error1);
                    }

                    // ISA-13 is checked only for presence, with no type or length rule.
                    if (!hasText(value = attrs.getValue("Control"))) {
                        final SegmentBase error1 = new MissingElementError("ISA-13", 0, 0, 1, "ISA", null);

                        error1.setPosition(1);
                        error1.setTransactionNumber(0);
                        error1.setFunctionalGroup(0);
                        addSegment(error1);
                    }

                    if (hasText(value = attrs.getValue("AckRequest"))) {
                        final ElementInSegment element1 = new ElementInSegment("ISA-14", "Acknowledgment Requested", 0, null, true);

                        element1.setDataType(DataType.ID);
                        element1.setMinLength(1);
                        element1.setMaxLength(1);

                        final SegmentBase error1 = elementValidator.validate(element1, value);

                        if (error1 != null) {
                            error1.setPosition(1);
                            error1.setTransactionNumber(0);
                            error1.setFunctionalGroup(0);
                            addSegment(error1);
                        } else {
                            final CodeEntry entry = codeLookup.lookup("I13|" + value);

                            if (entry == null) {
                                final SegmentBase segmentError = new InvalidCodeError(
                                        "ISA-14", "ISA", 1, 0, 1, null, "ISA-14", value
                                );

                                segmentError.setPosition(1);
                                segmentError.setTransactionNumber(0);
                                segmentError.setFunctionalGroup(0);
                                addSegment(segmentError);
                            }
                        }
                    } else {
                        final SegmentBase error1 = new MissingElementError("ISA-14", 0, 0, 1, "ISA", null);

                        error1.setPosition(1);
                        error1.setTransactionNumber(0);
                        error1.setFunctionalGroup(0);
                        addSegment(error1);
                    }

                    if (hasText(value = attrs.getValue("TestIndicator"))) {
                        final ElementInSegment element1 = new ElementInSegment("ISA-15", "Test Indicator", 0, null, true);

                        element1.setDataType(DataType.ID);
                        element1.setMinLength(1);
                        element1.setMaxLength(1);

                        final SegmentBase error1 = elementValidator.validate(element1, value);

                        if (error1 != null) {
                            error1.setPosition(1);
                            error1.setTransactionNumber(0);
                            error1.setFunctionalGroup(0);
                            addSegment(error1);
                        } else {
                            final CodeEntry entry = codeLookup.lookup("I14|" + value);

                            if (entry == null) {
                                final SegmentBase segmentError = new InvalidCodeError(
                                        "ISA-15", "ISA", 1, 0, 1, null, "ISA-15", value
                                );

                                segmentError.setPosition(1);
                                segmentError.setTransactionNumber(0);
                                segmentError.setFunctionalGroup(0);
                                addSegment(segmentError);
                            }
                        }
                    } else {
                        final SegmentBase error1 = new MissingElementError("ISA-15", 0, 0, 1, "ISA", null);

                        error1.setPosition(1);
                        error1.setTransactionNumber(0);
                        error1.setFunctionalGroup(0);
                        addSegment(error1);
                    }
                } else if (isStandard(EDIStandard.EDIFACT)) {
                    // EDIFACT interchange headers are not validated
                }

                // Reset so the interchange's first GROUP raises it to 1.
                groupIndex = 0;
                break;

            case ELEMENT:
                if (validating) {
                    // findElement resumes from the shared iterator and the previous element; null
                    // means the segment definition has no slot for this id.
                    currentElement = segmentModel.findElement(id, fieldIterator, currentElement);

                    if (currentElement == null) {
                        // The id is normalized and its part before '-' is taken as the segment
                        // name for the error.
                        value = ElementIds.normalize(id, true);
                        addSegment(new TooManyElementsError(
                                value, ElementIds.segmentPart(value, '-'), segmentIndex, transactionIndex, groupIndex, null, qName
                        ));
                    } else {
                        if (currentElement.isComposite()) {
                            // A composite's values come in later SUB_ELEMENT events, so only the
                            // sub-element iterator is prepared here.
                            currentComposite = (CompositeElement) currentElement;
                            compositeIterator = currentComposite.getElements().iterator();
                        } else if (qName != null) { // flat element
                            ElementInSegment element1 = (ElementInSegment) currentElement;

                            if (Strings.nonEmpty(qName)) {
                                // A nonempty value marks the element as seen, but only a value
                                // with non-blank text is stored, so "  " is seen but not stored.
                                seenElements.add(currentElement);
                            }

                            if (hasText(qName)) {
                                elementValues.put(element1.getName(), qName);
                            }

                            // The code list check runs only when type and length pass, so each
                            // value gets at most one error.
                            SegmentBase error1 = elementValidator.validate(element1, qName);

                            if (error1 != null) {
                                applyPosition(error1);
                                addSegment(error1);
                            } else {
                                final InvalidCodeError error2 = checkCode(element1, qName);

                                if (error2 != null) {
                                    applyPosition(error2);
                                    addSegment(error2);
                                }
                            }
                        } else if ("yes".equalsIgnoreCase(attrs.getValue("Composite"))) {
                            addSegment(new CompositeDelimiterError(
                                    currentElement.getName(), segmentIndex, transactionIndex, groupIndex, segmentModel.getName(), null
                            ));
                        }
                    }

                    // Cleared on every ELEMENT so the end-of-composite checks see only this
                    // composite's sub-elements.
                    seenSubElements.clear();
                }
                break;

            case SUB_ELEMENT:
                if (validating) {
                    final String sequence = attrs.getValue("Sequence");

                    if (currentComposite == null) {
                        String msg = "Internal error: Encountered a sub-element";

                        if (Strings.nonEmpty(sequence)) {
                            msg += " with sequence " + sequence;
                        }

                        if (currentElement == null) {
                            msg += " under an element that was not marked as composite in segment " + segmentModel.getName();
                        } else {
                            msg += " under element " + currentElement.getName() + " but " + currentElement.getName() + " was not marked as composite";
                        }
                    } else {
                        final String compositeName = currentComposite.getName();
                        // The sub-element is looked up by a key built from the composite name and
                        // the Sequence attribute.
                        final String lookingFor = ElementIds.compositeKey(compositeName, sequence);
                        ElementInSegment element1 = null;

                        // The search resumes from where the previous sub-element was found and
                        // consumes entries it passes over.
                        for (Iterator i = compositeIterator; i.hasNext(); ) {
                            ElementInSegment ec = (ElementInSegment) i.next();

                            if (ec.getName().equals(lookingFor)) {
                                element1 = ec;
                                break;
                            }
                        }

                        // A sub-element with no matching entry in the model is skipped without an
                        // error.
                        if (element1 != null) {
                            SegmentBase error1 = elementValidator.validate(element1, qName);

                            if (error1 != null) {
                                applyPosition(error1);
                                addSegment(error1);
                            } else {
                                final InvalidCodeError error2 = checkCode(element1, qName);

                                if (error2 != null) {
                                    applyPosition(error2);
                                    addSegment(error2);
                                }
                            }

                            if (Strings.nonEmpty(qName)) {
                                // Any sub-element with a value marks the whole composite as seen,
                                // so the end-of-segment check treats the composite as present.
                                seenElements.add(currentComposite);
                                seenSubElements.add(element1);

                                if (hasText(qName)) {
                                    elementValues.put(element1.getName(), qName);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void end(String namespaceURI, String localName) {
        XmlTagType type;

        type = XmlTagType.fromName(localName);

        switch (type) {
            case TRANSACTION:
                // The next transaction's first segment then takes its loop name from the stack
                // top.
                currentLoop = null;
                break;

            case LOOP:
                if (!validating) break;
                // Popping here pairs with the push at LOOP start; collectRemaining returns the
                // cursor's outstanding errors, or null.
                final ModelCursor modelCursor = (ModelCursor) loopStack.pop();

                if (modelCursor != null) {
                    final List errors = modelCursor.collectRemaining();

                    if (errors != null) {
                        for (Iterator i = errors.iterator(); i.hasNext(); ) {
                            SegmentBase error1 = (SegmentBase) i.next();

                            applyPosition(error1);
                            addSegment(error1);
                        }
                    }
                }

                // currentLoop returns to the enclosing loop's name, or null when no loop is left
                // open.
                currentLoop = loopStack.empty() ? null : ((ModelCursor) loopStack.peek()).getName();
                break;

            case SEGMENT:
                if (validating) {
                    // For each element in the definition: a required one not seen gives
                    // MissingElementError, and a seen one for which isComplete holds gives
                    // NotUsedElementError.
                    for (Iterator iterator = segmentFields.iterator(); iterator.hasNext(); ) {
                        final AbstractElement element = (AbstractElement) iterator.next();

                        if (element.isRequired() && !seenElements.contains(element)) {
                            final MissingElementError error1 = new MissingElementError(element.getName(), segmentIndex,
                                    transactionIndex, groupIndex, segmentModel.getName(), currentLoop);

                            error1.setReference(element.getElementId());
                            addSegment(error1);
                        } else {
                            if (element.isComplete() && seenElements.contains(element)) {
                                final NotUsedElementError error1 = new NotUsedElementError(element.getName(),
                                        segmentIndex, transactionIndex, groupIndex,
                                        segmentModel.getName(), currentLoop);

                                error1.setReference(element.getElementId());
                                addSegment(error1);
                            }
                        }
                    }

                    final String segTypeCode = segmentModel.getName();
                    // Code rules come from the model's own definition of this segment name, not
                    // from segmentModel.
                    final SegmentDefinition segmentDef = model.getSegment(segTypeCode);

                    if (segmentDef != null) {
                        final List rules = segmentDef.getCodeRules();

                        if ((rules != null) && !rules.isEmpty()) {
                            final Set positions = new HashSet();

                            for (Iterator i = seenElements.iterator(); i.hasNext(); ) {
                                final AbstractElement seen = (AbstractElement) i.next();

                                // Segment rule positions start at 1, so an element at position 0
                                // is passed as 1.
                                positions.add(seen.getPosition() + 1);
                            }

                            for (Iterator i = rules.iterator(); i.hasNext(); ) {
                                final ConditionRule condRule = (ConditionRule) i.next();

                                // Each rule gets the segment name, 0 for the element position and
                                // the set of positions that carried values.
                                final RuleViolation violation = condRule.check(segTypeCode, 0, positions);

                                if (violation != null) {
                                    reportAdvice(violation);
                                }
                            }
                        }
                    }

                    final ElementValidator validator = elementValidator;
                    final Map values = elementValues;

                    // Cleared again so nothing leaks into the next segment.
                    seenElements.clear();
                    elementValues.clear();
                }
                break;

            case ELEMENT:
                if (!validating) break;
                if (currentElement != null) {
                    if (currentElement.isComposite()) {

                        CompositeElement composite = (CompositeElement) currentElement;

                        final String elementId = composite.getElementId();
                        // Composite rules are found by the composite's element id through
                        // getSegmentDefinition.
                        final SegmentDefinition elementDef = model.getSegmentDefinition(elementId);
                        final Set seenPositions = new HashSet();
                        List rules;

                        if ((elementDef != null) && Strings.hasItems(rules = elementDef.getCodeRules())) {
                            final Set positions = new HashSet();

                            for (Iterator i = seenSubElements.iterator(); i.hasNext(); ) {
                                final AbstractElement seen = (AbstractElement) i.next();

                                // Sub-element positions are passed unchanged, while the
                                // composite's own position is passed plus 1; a composite at
                                // position 2 is checked as 3.
                                positions.add(seen.getPosition());
                            }

                            for (Iterator i = rules.iterator(); i.hasNext(); ) {
                                final ConditionRule condRule = (ConditionRule) i.next();

                                // Each position named by a rule, as trigger or listed element,
                                // goes into seenPositions, so the required check below leaves it
                                // to the rules.
                                final Integer triggerNum = condRule.getTriggerElement();

                                if (triggerNum != null) {
                                    seenPositions.add(triggerNum);
                                }

                                final Set elements = condRule.getElements();

                                if ((elements != null) && !elements.isEmpty()) {
                                    seenPositions.addAll(elements);
                                }

                                final RuleViolation violation = condRule.check(
                                        segmentModel.getName(), currentElement.getPosition() + 1, positions
                                );

                                if (violation != null) {
                                    reportAdvice(violation);
                                }
                            }
                        }

                        for (Iterator i = composite.getElements().iterator(); i.hasNext(); ) {
                            final ElementInSegment subElement = (ElementInSegment) i.next();

                            // A required sub-element is reported only when no rule names its
                            // position and it carried no value.
                            if (subElement.isRequired() && !seenPositions.contains(subElement.getPosition()) &&
                                    !seenSubElements.contains(subElement)) {
                                final MissingElementError error = new MissingElementError(subElement.getName(),
                                        segmentIndex, transactionIndex, groupIndex, segmentModel.getName(), currentLoop);

                                error.setReference(subElement.getElementId());
                                addSegment(error);
                            }
                        }
                    }
                }
                break;
        }
    }

    // Other methods

    private boolean isStandard(EDIStandard expectedStandard) {
        // This compares the standard's name with the raw Standard attribute, so it is false before
        // any interchange has set standardName.
        return expectedStandard.getName().equals(standardName);
    }

    // Looks up the code list qualified by the top loop's name first and falls back to one keyed by
    // element id; no list means no error. The stack must not be empty, which holds while
    // validating inside a transaction. The error's location is replaced afterwards by
    // applyPosition.
    private InvalidCodeError checkCode(ElementInSegment element, String value) {
        final String elementId = element.getElementId();
        final ModelCursor modelCursor = (ModelCursor) loopStack.peek();
        final String loopName = modelCursor.getName();
        final String elementName = element.getName();

        CodeList codeList = model.getCodeList(EdiModel.qualify(loopName, elementName, elementId));

        if (codeList == null) {
            codeList = model.getCodeList(elementId);
        }

        if (codeList != null) {
            if (codeList.getCode(value) == null) {
                return new InvalidCodeError(elementName, segmentModel.getName(), element.getPosition(), 0, 0,
                        null, elementId, value);
            }
        }

        return null;
    }

    // Turns a rule violation into a ConditionalRuleError at the current counters and loop, using
    // the violation's position, level and message.
    private void reportAdvice(RuleViolation violation) {
        final ConditionalRuleError error = new ConditionalRuleError(segmentIndex, transactionIndex, groupIndex,
                segmentModel.getName(), violation.getPosition(), violation.getLevel(), currentLoop, violation.getMessage());

        addSegment(error);
    }

    // Returns the list itself, which keeps growing as more events are validated.
    public final List getSegments() {
        return segments;
    }

    // Stamps the current counters on an error; callers that need another position set it again
    // after this call.
    private void applyPosition(SegmentBase segmentError) {
        segmentError.setPosition(segmentIndex);
        segmentError.setTransactionNumber(transactionIndex);
        segmentError.setFunctionalGroup(groupIndex);
    }

    // Null and whitespace-only strings count as empty: "  " gives false and " A" gives true.
    private static boolean hasText(String value) {
        final String nonnullValue = Strings.nullToEmpty(value);

        return Strings.nonEmpty(nonnullValue.trim());
    }

    // Prints any pending headers, then a line like "      *** Segment NAME at position N:
    // description", omitting the position when it is 0 or less, and then keeps the error.
    private void addSegment(SegmentBase segmentError) {
        emitHeaders();

        final int position = segmentError.getPosition();

        ReportWriter.writeLine("      *** Segment " + segmentError.getName() +
                (position > 0 ? (" at position " + position) : "") + ": " + segmentError.getDescription(), writer);
        segments.add(segmentError);
    }

    // Envelope problems are printed but not added to the segments list. A message such as "bad
    // value at segment 5, field 2" is cut back to "bad value" when " at segment " appears after
    // index 1 and ", field " follows it.
    public final void reportEnvelopeError(RecoverableSyntaxException ex) {
        emitHeaders();

        String msg = ex.getMessage();
        final int beginByte = msg.indexOf(" at segment ");

        if (beginByte > 1) {
            final int endByte = msg.indexOf(", field ", beginByte);

            if (endByte > beginByte) {
                msg = msg.substring(0, beginByte);
            }
        }

        ReportWriter.writeLine("      +++ Envelope: " + msg, writer);
    }

    // Prints, in order, whichever of the three headers is not yet printed for its current text; a
    // new interchange prints all three, and null headers are skipped.
    private void emitHeaders() {
        if (isInterchangeHeaderWritten()) {
            // A new group prints its header and then the transaction header, if one is set.
            if (!isGroupHeaderWritten()) {
                emitGroupHeader();
                emitTransactionHeader();
            } else {
                if (!isTransactionHeaderWritten()) {
                    emitTransactionHeader();
                }
            }
        } else {
            // Recording the printed text is what stops this header from printing again until
            // INTERCHANGE builds a new one.
            logMessage(lastInterchangeHeader = interchangeHeader);
            emitGroupHeader();
            emitTransactionHeader();
        }
    }

    private void emitGroupHeader() {
        if (groupHeader != null) {
            // The header is remembered only when it is actually printed.
            logMessage(lastGroupHeader = groupHeader);
        }
    }

    private void emitTransactionHeader() {
        if (transactionHeader != null) {
            logMessage(lastTransactionHeader = transactionHeader);
        }
    }

    private boolean isInterchangeHeaderWritten() {
        // Compares text rather than flags, so the header prints again once INTERCHANGE builds a
        // different string.
        return ((lastInterchangeHeader != null) && lastInterchangeHeader.equals(interchangeHeader));
    }

    private boolean isGroupHeaderWritten() {
        // Without a group header, as for EDIFACT, there is none to write.
        return groupHeader == null || ((lastGroupHeader != null) && lastGroupHeader.equals(groupHeader));
    }

    private boolean isTransactionHeaderWritten() {
        // Transaction numbers restart in each group, but a new group always reprints this header
        // through the branch above.
        return ((lastTransactionHeader != null) && lastTransactionHeader.equals(transactionHeader));
    }

    private void logMessage(String message) {
        // Null or empty messages are dropped, so unset headers print nothing.
        if (Strings.nonEmpty(message)) {
            ReportWriter.writeLine(message, writer);
        }
    }
}

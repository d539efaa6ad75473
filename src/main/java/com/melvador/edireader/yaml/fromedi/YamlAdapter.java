/*
 * Turns EDIReader parse events into a YAML listing in which interchanges, functional groups,
 * transactions, segment groups, segments, elements and sub-elements become nested list or map
 * entries, each optionally followed by a "# ..." comment drawn from dictionaries when annotation
 * is on. All lines share two pieces of state: currentIndent, which begin callbacks widen and the
 * matching end callbacks narrow, so begins and ends must stay paired; and currentCommentIndent,
 * whose length is the target column for comments. Header fields after the receiver are collected
 * in interchangeEndingFragment by beginInterchange and written by receiverAddress, so the expected
 * order is beginInterchange, senderAddress, then receiverAddress. Summarize mode prints only the
 * first segment of each transaction, and both summarize and basic modes drop segment-group
 * headers.
 */
package com.melvador.edireader.yaml.fromedi;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.common.CommonAdapter;
import com.melvador.edireader.dictionary.DictionaryEntry;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.base64.StringBase64Decoder;

import java.io.Writer;

import org.xml.sax.Attributes;

import static com.melvador.edireader.util.FixedLength.isPresent;
import static com.melvador.edireader.util.FixedLength.leadingZeros;
import static com.melvador.edireader.util.FixedLength.spaces;
import static com.melvador.edireader.yaml.fromedi.EdiToYaml.lineSeparator;
import static java.lang.Math.min;

/**
 * Receives events from EDIReader and writes them to an
 * output stream in YAML format.
 */
public class YamlAdapter extends CommonAdapter {

    /**
     * One nesting level; indent() and undent() add and remove exactly these four spaces, while
     * indent(int) and undent(int) move by at most this many.
     */
    private static final String INDENTION = "    ";

    /**
     * The YAML # character to start a comment begins in a colum that varies somewhat, to line up with other # characters. Use this
     * initial offset value for the first line, and increase it if a comment is too near or actually exceeds it.
     */
    private static final int INITIAL_COMMENT_COLUMN = 40;

    /**
     * When increasing the column at which comments begin, move it this much to the right.
     */
    public static final int COMMENT_COLUMN_INCREMENT = 18;

    /**
     * Prefix written before every line; reset to empty at each interchange.
     */
    private String currentIndent;
    /**
     * Only the length matters: addComment pads lines toward it. It only grows within an
     * interchange and is reset to 40 spaces by beginInterchange.
     */
    private String currentCommentIndent;

    public YamlAdapter(Writer writer) {
        super(writer);
    }

    @Override
    public String getLoggableVersion() {
        return super.getLoggableVersion();
    }

    @Override
    protected void beginInterchange(int charCount,
                                    int segmentCharCount,
                                    Attributes attributes) {
        // Per-interchange counters; the group counter restarts so groups are numbered within this
        // interchange.
        interchangeCount++;
        groupCountInInterchange = 0;
        // Resetting both indents here means indentation left over from a previous interchange,
        // which endInterchange never removes, is discarded.
        currentIndent = "";
        currentCommentIndent = spaces(INITIAL_COMMENT_COLUMN);
        identifyStandard(attributes);
        // Dictionaries exist only in annotated mode; later lookups null-check them.
        if (isAnnotated()){
            createDictionaries(ediStandard);
        }

        // Standards other than X12 and EDIFACT emit no header and no indentation.
        switch (ediStandard) {

        case ANSI:
            emit( "- ISA  X12 Interchange:" + lineSeparator);
            beginX12Interchange(attributes);
            break;

        case EDIFACT:
            emit( "- UNB  EDIFACT Interchange:" + lineSeparator);
            beginEdifactInterchange(attributes);
            break;
        default:
            // do nothing
        }
    }

    /**
     * ISA01 to ISA04 are written now, but ISA09 to ISA15 are only buffered, because ISA05 to ISA08
     * arrive later through senderAddress and receiverAddress and must appear between them.
     */
    private void beginX12Interchange(Attributes attributes) {
        String authorizationQual = attributes.getValue("AuthorizationQual");
        String authorization = attributes.getValue("Authorization");
        String securityQual = attributes.getValue("SecurityQual");
        String security = attributes.getValue("Security");
        String date = attributes.getValue("Date");
        String time = attributes.getValue("Time");
        String controlNumber = attributes.getValue("Control");
        String standardsId = attributes.getValue("StandardsId");
        String version = attributes.getValue("Version");
        String ackRequest = attributes.getValue("AckRequest");
        String testIndicator = attributes.getValue("TestIndicator");

        // endInterchange does not undent this level; beginInterchange resets the indent at the next
        // interchange instead.
        indent();
        emit(addComment(withCodeFromDictionary("Authorization Qualifier", authorizationQual, "I01"), "- 01: ", authorizationQual));
        // A blank authorization is written as a quoted ten-space string so the YAML keeps the
        // blank value; trim() is used only for the test, and a non-blank value is written
        // untrimmed.
        emit(addComment("Authorization Information", "  02: ", isPresent(authorization.trim()) ? authorization : "\"          \""));
        emit(addComment(withCodeFromDictionary("Security Qualifier", securityQual, "I03"), "  03: ", securityQual));
        emit(addComment("Security Information", "  04: ", isPresent(security.trim()) ? security : "\"          \""));
        // Fragments are formatted now, so they use the indent and comment column current at this
        // moment, not at the time they are emitted.
        interchangeEndingFragment = "";
        interchangeEndingFragment += addComment("Date", "  09: " + date);
        interchangeEndingFragment += addComment("Time", "  10: " + time);

        // Without a StandardsId attribute, element 11 is shown as "?" and labelled as the
        // repetition separator.
        interchangeEndingFragment += standardsId == null ?
                addComment("Repetition Separator", "  11: ?") :
                addComment("Standards Id", "  11: " + standardsId);
        interchangeEndingFragment += addComment("Version", "  12: " + version);
        interchangeEndingFragment += addComment("Interchange Control Number", "  13: " + controlNumber);

        // withCode adds the matching code text, e.g. an ackRequest of "1" yields "Acknowledgment
        // Requested: 1 = Yes"; an unlisted value keeps the plain label.
        interchangeEndingFragment += addComment(withCode("Acknowledgment Requested", ackRequest, "0 = No", "1 = Yes"), "  14: " + ackRequest);
        interchangeEndingFragment += addComment(withCode("Test Indicator", testIndicator, "T = Test", "P = Production"), "  15: " + testIndicator);
    }

    /**
     * UNB01 is a composite written immediately with its two parts one level deeper; UNB04 and
     * UNB05 are buffered to follow the sender and receiver lines.
     */
    private void beginEdifactInterchange(Attributes attributes) {
        String syntaxId = attributes.getValue("SyntaxId");
        String syntaxVersion = attributes.getValue("SyntaxVersion");
        String date = attributes.getValue("Date");
        String time = attributes.getValue("Time");
        String control = attributes.getValue("Control");
        indent();
        emit(addComment("Syntax Identifier", "- 01:"));
        indent();
        emit(currentIndent, "1: ", syntaxId, lineSeparator);
        emit(currentIndent, "2: ", syntaxVersion, lineSeparator);
        undent();

        interchangeEndingFragment = "";
        interchangeEndingFragment += addComment("Date And Time Of Preparation", "  04:");
        // The extra level is added as text rather than through indent(), so neither currentIndent
        // nor the comment column changes while only a string is being built.
        interchangeEndingFragment += currentIndent + INDENTION + "1: " + date + lineSeparator;
        interchangeEndingFragment += currentIndent + INDENTION + "2: " + time + lineSeparator;

        interchangeEndingFragment += addComment("Interchange Control Reference", "  05: ", control);
    }

    @Override
    protected void endInterchange(int charCount, int segmentCharCount) {
        // YAML does not have final punctuation
    }

    @Override
    protected void senderAddress(String qualifier,
                                 String address,
                                 String extra) {
        // X12 writes ISA05/ISA06; EDIFACT writes UNB02 as a composite whose part 1 is the address
        // and part 2 the qualifier.
        switch (ediStandard) {

        case ANSI:
            emit(addComment(withCodeFromDictionary("Sender Qualifier", qualifier, "I05"), "  05: ", qualifier));
            // The fixed-width sender id is trimmed of padding before printing.
            emit(addComment("Sender Id", "  06: ", address.trim()));
            break;

        case EDIFACT:
            emit(addComment("Interchange Sender", "  02:"));
            indent();
            emit(currentIndent, "1: ", address, lineSeparator);
            emit(currentIndent, "2: ", qualifier, lineSeparator);
            undent();
            break;
        default:
            // do nothing
        }
    }

    @Override
    protected void receiverAddress(String qualifier,
                                   String address,
                                   String extra) {
        // Mirrors senderAddress with ISA07/ISA08 or UNB03.
        switch (ediStandard) {

        case ANSI:
            emit(addComment(withCodeFromDictionary("Receiver Qualifier", qualifier, "I05"), "  07: ", qualifier));
            emit(addComment("Receiver Id", "  08: ", address.trim()));
            break;

        case EDIFACT:
            emit(addComment("Interchange Receiver", "  03:"));
            indent();
            emit(currentIndent, "1: ", address, lineSeparator);
            emit(currentIndent, "2: ", qualifier, lineSeparator);
            undent();
            break;
        default:
            // do nothing
        }

        // The receiver address is the last thing in the interchange header,
        // so the remaining header fields, assembled earlier in a string,
        // are emitted now.

        emit(interchangeEndingFragment);
    }

    @Override
    protected void beginExplicitGroup(int charCount,
                                      int segmentCharCount,
                                      Attributes attributes) {
        // Counting restarts transactions within this group.
        groupCountInInterchange++;
        transactionCountInGroup = 0;
        emit(currentIndent, "- GS  Functional Group:", lineSeparator);
        String groupType = attributes.getValue("GroupType");
        String applSender = attributes.getValue("ApplSender");
        String applReceiver = attributes.getValue("ApplReceiver");
        String date = attributes.getValue("Date");
        String time = attributes.getValue("Time");
        String control = attributes.getValue("Control");
        String standardCode = attributes.getValue("StandardCode");
        String standardVersion = attributes.getValue("StandardVersion");
        // For X12 the version from GS08 becomes the loggable version; a present ST03 later
        // replaces it.
        if (EDIStandard.ANSI == ediStandard) loggableVersion = standardVersion;

        // Raised here and lowered by endExplicitGroup.
        indent();
        emit(addComment("Functional Identifier Code", "- 01: ", groupType));
        emit(addComment("Application Sender Code", "  02: ", applSender));
        emit(addComment("Application Receiver Code", "  03: ", applReceiver));
        emit(addComment("Date", "  04: ", date));
        emit(addComment("Time", "  05: ", time));
        emit(addComment("Group Control Number", "  06: ", control));
        emit(addComment("Responsible Agency Code", "  07: ", standardCode));
        emit(addComment("Version", "  08: ", standardVersion));
    }

    @Override
    protected void endExplicitGroup(int charCount, int segmentCharCount) {
        undent();
    }

    @Override
    protected void beginDocument(int charCount, int segmentCharCount,
                                 Attributes attributes) {
        transactionCountInGroup++;
        segmentCountInSequence = 0;

        transactionType = attributes.getValue("DocType");
        String version = attributes.getValue("Version");
        String release = attributes.getValue("Release");
        String agency = attributes.getValue("Agency");
        String controlNumber = attributes.getValue("Control");

        // Starts null so that, without a dictionary entry, the generic "Transaction" or "Message"
        // label is used.
        String description = null;
        if (isAnnotated()){
            DictionaryEntry entry = transactionSetDictionary.getEntry(getTransactionType());
            if (entry != null) description = entry.getDescription();
            // An 837 description gets a subtype suffix from the loggable version; e.g. a version
            // containing "X223" appends " (Institutional)". The first matching check wins.
            if ("837".equals(transactionType) && loggableVersion != null){
                // special treatment for 837 with subtypes
                if (loggableVersion.contains("X222")) description += " (Professional)";
                else if (loggableVersion.contains("X223")) description += " (Institutional)";
                else if (loggableVersion.contains("X224")) description += " (Dental)";
            }
        }

        switch (ediStandard) {

        case ANSI:
            emit(currentIndent, "- ST  ", description == null?"Transaction":description, ":", lineSeparator);
            break;

        case EDIFACT:
            emit(currentIndent, "- UNH  ", description == null?"Message":description, ":", lineSeparator);
            break;
        default:
            // do nothing
        }
        // Balanced by the undent in endDocument.
        indent();

        switch (ediStandard) {

        case ANSI:
            // The ST01 comment joins the dictionary description with any code annotation for the
            // transaction type; with no entry it stays empty and addComment omits the comment.
            DictionaryEntry st01DictionaryEntry = getDictionaryEntry("ST-01");
            String st01Annotation = "";
            if (st01DictionaryEntry != null) {
                st01Annotation = st01DictionaryEntry.getDescription();
                String codeAnnotation = getCodeAnnotation(getTransactionType(), st01DictionaryEntry);
                st01Annotation += codeAnnotation;
            }
            emit(addComment(st01Annotation, "- 01: ", getTransactionType()));

            DictionaryEntry st02DictionaryEntry = getDictionaryEntry("ST-02");
            emit(addComment(st02DictionaryEntry == null ? "" : st02DictionaryEntry.getDescription(), "  02: ", controlNumber));

            String st03Value = attributes.getValue("Version");
            // ST03 is written only when present, and then it also becomes the loggable version.
            if (isPresent(st03Value)){
                loggableVersion = st03Value;
                DictionaryEntry st03DictionaryEntry = getDictionaryEntry("ST-03");
                emit(addComment(st03DictionaryEntry == null ? "" : st03DictionaryEntry.getDescription(), "  03: ", st03Value));
            }
            break;

        case EDIFACT:

            // UNH01 is the message reference, then UNH02 is a composite with type, version,
            // release and agency one level deeper.
            emit(currentIndent, "- 01: ", controlNumber, lineSeparator); // UNH01
            emit(currentIndent ,"  02:", lineSeparator);
            indent();
            emit(currentIndent ,"1: ", getTransactionType(), lineSeparator);
            emit(currentIndent, "2: ", version, lineSeparator);
            emit(currentIndent, "3: ", release, lineSeparator);
            emit(currentIndent, "4: ", agency, lineSeparator);
            undent();

            // For EDIFACT the release, not the version, is kept as the loggable version.
            loggableVersion = release;
            break;
        default:
            // do nothing
        }
    }

    @Override
    protected void endDocument(int charCount, int segmentCharCount) {
        // In summarize mode only the first segment was printed, so one less than the count is
        // reported; e.g. 12 counted segments give "segments not shown: 11".
        if (isSummarize()) emit(currentIndent, "- segments not shown: ", String.valueOf(segmentCountInSequence - 1), lineSeparator);
        undent();
    }

    @Override
    protected void beginSegmentGroup(String loopName, Attributes attributes) {
        // The same two modes are checked in endSegmentGroup, keeping indent and undent balanced.
        if (isSummarize() || isBasic()) return;
        final String id = attributes.getValue("Id");
        final String qual = attributes.getValue("Qual");
        emit(currentIndent, "- ", generateLoopName(id, qual, ediStandard), ":", lineSeparator);
        indent();
    }

    @Override
    protected void endSegmentGroup() {
        if (isSummarize() || isBasic()) return;
        undent();
    }

    @Override
    protected void beginAnotherSegment(Attributes attributes) {

        // Counted before the summarize check so endDocument can report hidden segments.
        segmentCountInSequence++;
        // Returning here leaves withinSegment false, so element and sub-element callbacks for a
        // hidden segment return early too.
        if (segmentCountInSequence > 1 && isSummarize()) return;
        elementCountInSegment = 0;
        String segmentName = attributes.getValue("Id");
        String description = "";
        if (isAnnotated()){
            DictionaryEntry entry = segmentDictionary.getEntry(segmentName);
            if (entry != null) description = "  " + entry.getDescription();
        }
        emit(currentIndent, "- ", segmentName, description, ":", lineSeparator);
        // Element callbacks act only while this is true.
        withinSegment = true;
        indent();
    }

    @Override
    protected void endSegment(int charCount, int segmentCharCount){

        withinSegment = false;
        // withinSegment is always cleared, but undent is skipped for exactly the segments that
        // beginAnotherSegment did not indent.
        if (segmentCountInSequence > 1 && isSummarize()) return;
        undent();
    }

    @Override
    protected void beginBinaryPackage(Attributes attributes) {

        // A binary package is shown as a segment named "BIN", reusing the segment path so counting
        // and indentation match ordinary segments.
        EDIAttributes createdAttributes = new EDIAttributes();
        createdAttributes.addCDATA("Id", "BIN");
        beginAnotherSegment(createdAttributes);
    }

    @Override
    protected void endBinaryPackage(int charCount, int segmentCharCount) {

        if (isPresent(elementString))
            new StringBase64Decoder().decodeAsString(elementString);

        // Closing through endSegment balances the indent made by beginAnotherSegment.
        endSegment(charCount, segmentCharCount);
    }

    @Override
    protected void beginSegmentElement(Attributes attributes) {

        // Elements of segments hidden in summarize mode are skipped.
        if (!withinSegment) return;

        elementCountInSegment++;
        subElementCountInElement = 0;

        // The hyphenated form is the dictionary key; the underscore form is kept for output keys,
        // where only its last two characters are printed, e.g. "N1_02" prints as "02".
        String elementNameWithHyphen = NameConverter.withHyphen(attributes.getValue("Id"));
        elementName = elementNameWithHyphen.replace("-", "_");

        // A null entry means endSegmentElement writes the element without a comment.
        elementDictionaryEntry = isAnnotated() && elementDictionary != null ? getDictionaryEntry(elementNameWithHyphen) : null;

        isComposite = "yes".equals(attributes.getValue("Composite"));

        // A composite prints only its key line here; indent(2) shifts its sub-element lines two
        // spaces, undone by undent(2) in endSegmentElement, and does not move the comment column.
        if (isComposite) {

            String description = "";
            String key = elementName.length() > 2 ? elementName.substring(elementName.length() - 2) : elementName;

            if (elementDictionaryEntry != null){
                description = elementDictionaryEntry.getDescription();
            }
            emit(addComment(description, key, ":"));
            indent(2);
        }
    }

    @Override
    protected void endSegmentElement(String data) {

        if (!withinSegment) return;

        // The composite's data was already printed line by line by the sub-element callbacks, so
        // ending it only restores the indent.
        if (isComposite) {
            undent(2);
            return;
        }

        // Computed even when unused; it is appended only when a description exists.
        String codeAnnotation = getCodeAnnotation(data, elementDictionaryEntry);
        int len = elementName.length();
        String idAndData = (len > 2 ? elementName.substring(len - 2) : elementName) + ": " + data;

        String description = null;
        if (elementDictionaryEntry != null) {
            description = elementDictionaryEntry.getDescription();
        }
        // Without a description addComment would still return the bare line, but this path makes
        // the no-comment case explicit.
        if (description == null) {
            // avoid trailing space if there is no comment to follow
            emit(currentIndent, idAndData, lineSeparator);
        } else {
            emit(addComment(description + codeAnnotation, idAndData));
        }
    }

    @Override
    protected void beginSegmentSubElement(Attributes attributes) {

        if (!withinSegment) return;

        subElementCountInElement++;
        // Reset per sub-element so a lookup result from the previous component cannot leak into
        // this one.
        compositeEntryIdAssignedByStandard = null;
        compositeEntryName = null;
        String sequence = attributes.getValue("Sequence");
        // The sequence is formatted by leadingZeros to width 2, and endSegmentSubElement later
        // reads those two trailing characters back.
        compositeEntryName = elementName + "_" + leadingZeros(sequence, 2);
        // The composite dictionary key is the composite's standard ID, "|", and the two-character
        // sequence; only the component's own standard ID is kept, for the code lookup at the end.
        if (isAnnotated() && elementDictionaryEntry != null && compositeDictionary != null) {
            String idAssignedByStandard = elementDictionaryEntry.getIdAssignedByStandard();
            String key = idAssignedByStandard + "|" + leadingZeros(sequence, 2);
            final DictionaryEntry compositeDictionaryEntry = compositeDictionary.getEntry(key);
            if (compositeDictionaryEntry != null) {
                compositeEntryIdAssignedByStandard = compositeDictionaryEntry.getIdAssignedByStandard();
            }
        }
    }

    @Override
    protected void endSegmentSubElement(String data) {

        if (!withinSegment) return;

        // compositeEntryIdAssignedByStandard is set only when elementDictionaryEntry and
        // compositeDictionary were non-null, so the dereferences below depend on this check.
        final boolean isAnnotationNeeded =
                isAnnotated() &&
                compositeEntryIdAssignedByStandard != null &&
                compositeEntryName != null &&
                codeDictionary != null;

        String description = "";
        String codeAnnotation = "";

        if (isAnnotationNeeded) {
            String idAssignedByStandard = elementDictionaryEntry.getIdAssignedByStandard();
            // Recovers the same two-character sequence used in beginSegmentSubElement, so both
            // lookups use the same key.
            String twoDigitSequence = compositeEntryName.substring(compositeEntryName.length() - 2);
            String key = idAssignedByStandard + "|" + twoDigitSequence;
            DictionaryEntry compositeDictionaryEntry = compositeDictionary.getEntry(key);
            if (compositeDictionaryEntry != null) {
                description = compositeDictionaryEntry.getDescription();
                codeAnnotation = getCodeAnnotation(data, compositeDictionaryEntry);
            }
            // consider code-specific information
            String codeKey = compositeEntryIdAssignedByStandard + "|" + data;
            DictionaryEntry codeEntry = codeDictionary.getEntry(codeKey);
            if (codeEntry != null) {
                description = codeEntry.getDescription();
            }
        }
        // The printed key comes from compositeEntryName through
        // NameConverter.valueOf2TrailingDigits; extra indent 2 matches the two-space shift from
        // indent(2).
        String sequenceNumber = String.valueOf(NameConverter.valueOf2TrailingDigits(compositeEntryName));
        emit(addComment(description + codeAnnotation, 2, sequenceNumber, ": ", data));
    }

    /**
     * Joins the current indent and the fragments. In annotated mode with non-blank text, it pads
     * to the comment column plus extraIndent minus 2, then adds " # ". With a 40-space column and
     * extraIndent 0, '#' is the 40th character; with 2 it is the 42nd. A line already past that
     * point gets no padding.
     */
    private String addComment(String commentText, int extraIndent, String... fragments) {

        StringBuilder sb = new StringBuilder(currentIndent);
        for (String fragment : fragments) {

            sb.append(fragment);
        }
        // Without a comment no padding is added, so the line has no trailing spaces.
        if (isAnnotated() && isPresent(commentText)) {
            while (sb.length() < currentCommentIndent.length() + extraIndent - 2) {

                sb.append(' ');
            }
            sb.append(" # ").append(commentText);

        }
        return sb.append(lineSeparator).toString();
    }

    private String addComment(String commentText, String... fragments) {
        return addComment(commentText, 0, fragments);
    }

    /**
     * Moves the comment column 18 to the right whenever the indent comes within 18 of it; e.g.
     * with a 40-space column, an indent of 24 exceeds 22, so the column becomes 58. undent never
     * shrinks the column, so it stays until the next interchange.
     */
    private String indent() {
        currentIndent += INDENTION;
        if (currentIndent.length() > currentCommentIndent.length() - COMMENT_COLUMN_INCREMENT) {
            // increase the space between lines and comments
            currentCommentIndent += spaces(COMMENT_COLUMN_INCREMENT);
        }
        return currentIndent;
    }

    /**
     * Partial indentation for composite parts; counts of 4 or more add one full level, and the
     * comment column is left alone.
     */
    private String indent(int count) {

        currentIndent += count < INDENTION.length() ? INDENTION.substring(0, count) : INDENTION;
        return currentIndent;
    }

    /**
     * The caller must have indented first; with a shorter currentIndent, substring gets a negative
     * end index and throws StringIndexOutOfBoundsException.
     */
    private String undent() {

        currentIndent = currentIndent.substring(0, currentIndent.length() - INDENTION.length());
        return currentIndent;
    }

    /**
     * Capped at one level, mirroring indent(int), so undent(2) exactly reverses indent(2).
     */
    private String undent(int count) {

        int howMany = min(count, INDENTION.length());
        currentIndent = currentIndent.substring(0, currentIndent.length() - howMany);
        return currentIndent;
    }

    /**
     * Forms a segment-group heading, e.g. id "2000" with qual "A" gives "2000A Loop", and id
     * "2000A" with qual "A" also gives "2000A Loop" because the qualifier is already the suffix.
     */
    static String generateLoopName(String id, String qual, EDIStandard ediStandard) {

        String result = id;
        // The hyphen is stripped only when NameConverter.isSegment also accepts the id.
        if (result.contains("-") && NameConverter.isSegment(result)) {
            // keep only the part after the first hyphen
            result = NameConverter.afterFirstHyphen(id);
        }

        if (isPresent(qual) && !result.endsWith(qual)) {
            result += qual;
        }

        // append one of two kinds of suffixes
        result += ediStandard == EDIStandard.EDIFACT ? " Segment Group" : " Loop";

        return result;
    }

    /**
     * Matches the value against the "value = " prefix of each option, and the first hit wins; e.g.
     * "P" with the test-indicator options gives "Test Indicator: P = Production". A blank value,
     * or one with no match, returns the description unchanged.
     */
    static String withCode(String description, String actualValue, String... codeSpecificDescriptions) {
        String result = description;
        if (isPresent(actualValue)) {
            for (String codeSpecificDescription : codeSpecificDescriptions) {
                if (codeSpecificDescription.startsWith(actualValue + " = ")) {
                    result += ": " + codeSpecificDescription;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Looks up id, "|", value in the code dictionary; e.g. id "I05" with value "01" looks up
     * "I05|01" and, on a hit, appends ": 01 = " plus that entry's description. Only the
     * dictionary's presence is checked, and addComment still hides the text outside annotated
     * mode.
     */
    private String withCodeFromDictionary(String description, String actualValue, String id){
        String result = description;
        if (isPresent(actualValue) && codeDictionary != null){
            String key = id + "|" + actualValue;
            DictionaryEntry entry = codeDictionary.getEntry(key);
            if (entry != null) result += ": " + actualValue + " = " + entry.getDescription();
        }
        return result;
    }
}

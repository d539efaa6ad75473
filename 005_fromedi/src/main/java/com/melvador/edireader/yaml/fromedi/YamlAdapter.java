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

/**
 * Event-handler to support production of YAML from EDI.
 * <p>
 * This YamlAdapter turns EDI input into YAML output.
 */
public class YamlAdapter extends CommonAdapter {

    private static final String INDENTION = "    ";
    private static final int INITIAL_COMMENT_COLUMN = 40;
    public static final int COMMENT_COLUMN_INCREMENT = 18;

    private String currentIndent;
    private String currentCommentIndent;

    public YamlAdapter(Writer output) {
        super(output);
    }

    @Override
    public String getLoggableVersion() {
        return super.getLoggableVersion();
    }

    /**
     * Indentation and the comment column are reset here, not in endInterchange, so every
     * interchange starts at column 0 with comments at 40. Standards other than ANSI and EDIFACT
     * emit nothing.
     */
    protected void beginInterchange(int charCount, int segmentCharCount, Attributes atts) {
        interchangeCount++;
        groupCountInInterchange = 0;
        currentIndent = "";
        currentCommentIndent = FixedLength.spaces(INITIAL_COMMENT_COLUMN);

        // Create  appropriate dictionary objects
        identifyStandard(atts);
        // Dictionaries are built only in annotated mode, so dictionary lookups are guarded by
        // isAnnotated() or a null check.
        if (isAnnotated()) createDictionaries(ediStandard);

        switch (ediStandard) {
            case ANSI:
                emit("- ISA  X12 Interchange:" + EdiToYaml.lineSeparator);
                beginX12Interchange(atts);
                break;

            case EDIFACT:
                emit("- UNB  EDIFACT Interchange:" + EdiToYaml.lineSeparator);
                beginEdifactInterchange(atts);
                break;
        }
    }

    /**
     * ISA-05 to 08 arrive later through senderAddress and receiverAddress, so 09 to 15 are built
     * now into interchangeEndingFragment and written after the receiver. Authorization and
     * Security must be non-null, since trim() is called on them.
     */
    private void beginX12Interchange(Attributes atts) {
        String authorizationQual = atts.getValue("AuthorizationQual");
        String authorization = atts.getValue("Authorization");
        String securityQual = atts.getValue("SecurityQual");
        String security = atts.getValue("Security");
        String date = atts.getValue("Date");
        String time = atts.getValue("Time");
        String controlNumber = atts.getValue("Control");
        String standardsId = atts.getValue("StandardsId");
        String version = atts.getValue("Version");
        String ackRequest = atts.getValue("AckRequest");
        String testIndicator = atts.getValue("TestIndicator");

        indent();
        emit(addComment(withCodeFromDictionary("Authorization Qualifier", authorizationQual, "I01"), "- 01: ", authorizationQual));
        // A blank value is written as a quoted ten-space string, so YAML keeps it as fixed-width
        // text rather than an empty value.
        emit(addComment("Authorization Information", "  02: ", FixedLength.isPresent(authorization.trim()) ? authorization : "\"          \""));
        emit(addComment(withCodeFromDictionary("Security Qualifier", securityQual, "I03"), "  03: ", securityQual));
        emit(addComment("Security Information", "  04: ", FixedLength.isPresent(security.trim()) ? security : "\"          \""));

        // Built with the current indent, one level in from the ISA line, so it lines up with 01 to
        // 08 when emitted later. Without a StandardsId attribute, element 11 is labelled as the
        // repetition separator with the value "?".
        interchangeEndingFragment =
                "" + addComment("Date", "  09: " + date) +
                        addComment("Time", "  10: " + time) +
                        (standardsId == null ? addComment("Repetition Separator", "  11: ?") : addComment("Standards Id", "  11: " + standardsId)) +
                        addComment("Version", "  12: " + version) +
                        addComment("Interchange Control Number", "  13: " + controlNumber) +
                        addComment(withCode("Acknowledgment Requested", ackRequest, "0 = No", "1 = Yes"), "  14: " + ackRequest) +
                        addComment(withCode("Test Indicator", testIndicator, "T = Test", "P = Production"), "  15: " + testIndicator);
    }

    /**
     * UNB-02 and 03 come from senderAddress and receiverAddress, while 04 and 05 wait in
     * interchangeEndingFragment until then. Composite parts go one INDENTION deeper than their
     * parent key.
     */
    private void beginEdifactInterchange(Attributes atts) {
        String syntaxId = atts.getValue("SyntaxId");
        String syntaxVersion = atts.getValue("SyntaxVersion");
        String date = atts.getValue("Date");
        String time = atts.getValue("Time");
        String control = atts.getValue("Control");

        indent();
        emit(addComment("Syntax Identifier", "- 01:"));
        indent();
        emit(currentIndent, "1: ", syntaxId, EdiToYaml.lineSeparator);
        emit(currentIndent, "2: ", syntaxVersion, EdiToYaml.lineSeparator);
        undent();
        interchangeEndingFragment = "" +
                addComment("Date And Time Of Preparation", "  04:") +
                currentIndent + INDENTION + "1: " + date + EdiToYaml.lineSeparator +
                currentIndent + INDENTION + "2: " + time + EdiToYaml.lineSeparator +
                addComment("Interchange Control Reference", "  05:", control);
    }

    /**
     * Nothing to close here, because beginInterchange resets the indent for the next interchange.
     */
    protected void endInterchange(int charCount, int segmentCharCount) {
    }

    /**
     * ANSI sender ids are trimmed of fixed-width padding. EDIFACT writes the id as part 1 and its
     * qualifier as part 2.
     */
    protected void senderAddress(String qualifier, String address, String routing) {
        switch (ediStandard) {
            case ANSI:
                emit(addComment(withCodeFromDictionary("Sender Qualifier", qualifier, "I05"), "  05: ", qualifier));
                emit(addComment("Sender Id", "  06: ", address.trim()));
                break;

            case EDIFACT:
                emit(addComment("Interchange Sender", "  02:"));
                indent();
                emit(currentIndent, "1: ", address, EdiToYaml.lineSeparator);
                emit(currentIndent, "2: ", qualifier, EdiToYaml.lineSeparator);
                undent();
                break;
        }
    }

    protected void receiverAddress(String qualifier, String address, String routing) {
        switch (ediStandard) {
            case ANSI:
                emit(addComment(withCodeFromDictionary("Receiver Qualifier", qualifier, "I05"), "  07: ", qualifier));
                emit(addComment("Receiver Id", "  08: ", address.trim()));
                break;

            case EDIFACT:
                emit(addComment("Interchange Receiver", "  03:"));
                indent();
                emit(currentIndent, "1: ", address, EdiToYaml.lineSeparator);
                emit(currentIndent, "2: ", qualifier, EdiToYaml.lineSeparator);
                undent();
                break;
        }
        // Written for both standards so the deferred trailing elements follow the receiver. This
        // assumes receiverAddress comes after senderAddress, once per interchange.
        emit(interchangeEndingFragment);
    }

    protected void beginExplicitGroup(int charCount, int segmentCharCount, Attributes atts) {
        groupCountInInterchange++;
        transactionCountInGroup = 0;

        emit(currentIndent, "- GS  Functional Group:", EdiToYaml.lineSeparator);

        String groupType = atts.getValue("GroupType");
        String applSender = atts.getValue("ApplSender");
        String applReceiver = atts.getValue("ApplReceiver");
        String date = atts.getValue("Date");
        String time = atts.getValue("Time");
        String control = atts.getValue("Control");
        String standardCode = atts.getValue("StandardCode");
        String standardVersion = atts.getValue("StandardVersion");
        // Kept so beginDocument can tell 837 variants apart; ST-03, when present, replaces it
        // later.
        if (EDIStandard.ANSI == ediStandard) loggableVersion = standardVersion;

        // Balanced by undent() in endExplicitGroup.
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

    protected void endExplicitGroup(int charCount, int segmentCharCount) {
        undent();
    }

    protected void beginDocument(int charCount, int segmentCharCount, Attributes atts) {
        transactionCountInGroup++;
        segmentCountInSequence = 0;

        transactionType = atts.getValue("DocType");
        String version = atts.getValue("Version");
        String release = atts.getValue("Release");
        String agency = atts.getValue("Agency");
        String controlNumber = atts.getValue("Control");

        String description = null;

        if (isAnnotated()) {
            DictionaryEntry entry = transactionSetDictionary.getEntry(getTransactionType());
            if (entry != null) {
                description = entry.getDescription();
            }

            // At this point loggableVersion still holds GS-08 from the group, because ST-03 is
            // read further down.
            if ("837".equals(transactionType) && loggableVersion != null) {
                if (loggableVersion.contains("X222"))
                    description += " (Professional)";
                else if (loggableVersion.contains("X223"))
                    description += " (Institutional)";
                else if (loggableVersion.contains("X224"))
                    description += " (Dental)";
            }
        }

        switch (ediStandard) {
            case ANSI:
                emit(currentIndent, "- ST  ", description == null ? "Transaction" : description, ":", EdiToYaml.lineSeparator);
                break;
            case EDIFACT:
                emit(currentIndent, "- UNH  ", description == null ? "Message" : description, ":" , EdiToYaml.lineSeparator);
                break;
        }
        indent();

        switch (ediStandard) {
            case ANSI:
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

                // ST-03 is optional; when present it becomes the loggable version for this
                // document.
                String st03Value = atts.getValue("Version");
                if (FixedLength.isPresent(st03Value)) {
                    loggableVersion = st03Value;
                    DictionaryEntry st03DictionaryEntry = getDictionaryEntry("ST-03");
                    emit(addComment(st03DictionaryEntry == null ? "" : st03DictionaryEntry.getDescription(), "  03: ", st03Value));
                }
                break;
            case EDIFACT:
                emit(currentIndent, "- 01: ", controlNumber, EdiToYaml.lineSeparator);
                emit(currentIndent, "  02:", EdiToYaml.lineSeparator);
                indent();
                emit(currentIndent, "1: ", getTransactionType(), EdiToYaml.lineSeparator);
                emit(currentIndent, "2: ", version, EdiToYaml.lineSeparator);
                emit(currentIndent, "3: ", release, EdiToYaml.lineSeparator);
                emit(currentIndent, "4: ", agency, EdiToYaml.lineSeparator);
                undent();
                // For EDIFACT the loggable version is the message release, part 3 of UNH-02.
                loggableVersion = release;
                break;
        }
    }

    protected void endDocument(int charCount, int segmentCharCount) {
        if (isSummarize()) {
            // In summary mode only the first segment was written, hence the count minus one.
            emit(currentIndent, "- segments not shown: ", String.valueOf(segmentCountInSequence - 1), EdiToYaml.lineSeparator);
        }
        undent();
    }

    /**
     * Summary and basic modes print no loop headers. endSegmentGroup checks the same condition so
     * indent and undent stay paired.
     */
    protected void beginSegmentGroup(String loopName, Attributes atts) {
        if (isSummarize() || isBasic()) return;

        String id = atts.getValue("Id");
        String qual = atts.getValue("Qual");

        emit(currentIndent, "- ", generateLoopName(id, qual, ediStandard), ":", EdiToYaml.lineSeparator);
        indent();
    }

    protected void endSegmentGroup() {
        if (isSummarize() || isBasic()) return;
        undent();
    }

    protected void beginAnotherSegment(Attributes atts) {
        // Counted before the summary check so endDocument sees every segment. Skipped segments
        // leave withinSegment false, so their element callbacks return at once.
        segmentCountInSequence++;
        if (segmentCountInSequence > 1 && isSummarize()) return;

        elementCountInSegment = 0;
        String segmentName = atts.getValue("Id");

        String description = "";
        if (isAnnotated()) {
            DictionaryEntry entry = segmentDictionary.getEntry(segmentName);
            if (entry != null)
                description = "  " + entry.getDescription();
        }
        emit(currentIndent, "- ", segmentName, description, ":", EdiToYaml.lineSeparator);
        withinSegment = true;
        indent();
    }

    protected void endSegment(int charCount, int segmentCharCount) {
        withinSegment = false;
        // Same condition as beginAnotherSegment, which indented only for the segments it printed.
        if (segmentCountInSequence > 1 && isSummarize()) return;
        undent();
    }

    /**
     * The incoming attributes are replaced, so the package always appears as a segment with Id
     * BIN.
     */
    protected void beginBinaryPackage(Attributes atts) {
        // Treat the binary package as a new segment with Id="BIN"
        atts = new EDIAttributes();
        ((EDIAttributes) atts).addCDATA("Id", "BIN");
        beginAnotherSegment(atts);
    }

    protected void endBinaryPackage(int charCount, int segmentCharCount) {
        if (FixedLength.isPresent(elementString)) {
            new StringBase64Decoder().decodeAsString(elementString);
        }
        // Closes the segment opened by beginBinaryPackage.
        endSegment(charCount, segmentCharCount);
    }

    protected void beginSegmentElement(Attributes atts) {
        if (!withinSegment) return;
        elementCountInSegment++;
        subElementCountInElement = 0;
        String elementNameWithHyphen = NameConverter.withHyphen(atts.getValue("Id"));
        // Only the last two characters of this underscored name become the YAML key, so a name
        // ending in _05 gives the key 05.
        elementName = elementNameWithHyphen.replace("-","_");

        elementDictionaryEntry = isAnnotated() && elementDictionary != null ? getDictionaryEntry(elementNameWithHyphen) : null;
        isComposite = "yes".equals(atts.getValue("Composite"));
        if (isComposite) {
            String description = "";
            String key = elementName.length() > 2 ? elementName.substring(elementName.length() - 2) : elementName;
            if (elementDictionaryEntry != null) {
                description = elementDictionaryEntry.getDescription();
            }
            emit(addComment(description, key, ":"));
            // Sub-elements sit two spaces deeper, and undent(2) in endSegmentElement reverses
            // this. indent(n) leaves the comment column alone, which endSegmentSubElement offsets
            // with an extra indent of 2.
            indent(2);
        }
    }

    protected void endSegmentElement(String data) {
        if (!withinSegment) return;
        if (isComposite) {
            undent(2);
        } else {
            String codeAnnotation = getCodeAnnotation(data, elementDictionaryEntry);
            int len = elementName.length();
            String idAndData = (len > 2 ? elementName.substring(len - 2) : elementName) + ": " + data;
            String description = null;
            if (elementDictionaryEntry != null) {
                description = elementDictionaryEntry.getDescription();
            }
            // Without a dictionary description the element is written bare, and any code
            // annotation is dropped.
            if (description == null) {
                emit(currentIndent, idAndData, EdiToYaml.lineSeparator);
            } else {
                emit(addComment(description + codeAnnotation, idAndData));
            }
        }
    }

    protected void beginSegmentSubElement(Attributes atts) {
        if (!withinSegment) return;
        subElementCountInElement++;
        // Cleared for each sub-element so a match from the previous part cannot annotate this one.
        compositeEntryIdAssignedByStandard = null;
        compositeEntryName = null;

        String sequence = atts.getValue("Sequence");
        compositeEntryName = elementName + "_" + FixedLength.leadingZeros(sequence, 2);

        // Look to see if we have a composite-specific description
        if (isAnnotated() && elementDictionaryEntry != null && compositeDictionary != null) {
            String idAssignedByStandard = elementDictionaryEntry.getIdAssignedByStandard();
            String key = idAssignedByStandard + "|" + FixedLength.leadingZeros(sequence, 2);
            DictionaryEntry compositeDictionaryEntry = compositeDictionary.getEntry(key);
            if (compositeDictionaryEntry != null) {
                compositeEntryIdAssignedByStandard = compositeDictionaryEntry.getIdAssignedByStandard();
            }
        }
    }

    protected void endSegmentSubElement(String data) {
        if (!withinSegment) return;

        boolean isAnnotationNeeded = isAnnotated() && compositeEntryIdAssignedByStandard != null && compositeEntryName != null && codeDictionary != null;
        String description = "";
        String codeAnnotation = "";

        if (isAnnotationNeeded) {
            String idAssignedByStandard = elementDictionaryEntry.getIdAssignedByStandard();
            // The last two characters of compositeEntryName reproduce the padded sequence used as
            // the key in beginSegmentSubElement.
            String twoDigitSequence = compositeEntryName.substring(compositeEntryName.length() - 2);
            String key = idAssignedByStandard + "|" + twoDigitSequence;
            DictionaryEntry compositeDictionaryEntry = compositeDictionary.getEntry(key);
            if (compositeDictionaryEntry != null) {
                description = compositeDictionaryEntry.getDescription();
                codeAnnotation = getCodeAnnotation(data, compositeDictionaryEntry);
            }

            // Look to see if we have a description for the code value itself
            String k = compositeEntryIdAssignedByStandard + "|" + data;
            DictionaryEntry codeEntry = codeDictionary.getEntry(k);
            if (codeEntry != null) {
                description = codeEntry.getDescription();
            }
        }

        String k = String.valueOf(NameConverter.valueOf2TrailingDigits(compositeEntryName));
        // The extra indent of 2 matches the indent(2) applied for the composite, keeping these
        // comments two columns right of the element comments.
        emit(addComment(description + codeAnnotation, 2, k, ": ", data));
    }

    /*=============================  Support methods ========================*/


    private String addComment(String commentText, int extraIndent, String... fragments) {
        // Pads with spaces to two short of the comment column and then appends " # ", so the #
        // sits one left of the column. With the column at 40, the line is padded to 38 and # lands
        // at index 39. A line already past that point gets no padding. Without annotation or
        // comment text, only the fragments and a line separator are returned.
        StringBuilder sb = new StringBuilder(currentIndent);
        for (String fragment: fragments) sb.append(fragment);
        if (isAnnotated() && FixedLength.isPresent(commentText)) {
            while (sb.length() < currentCommentIndent.length() + extraIndent - 2) sb.append(' ');
            sb.append(" # ").append(commentText);
        }
        return sb.append(EdiToYaml.lineSeparator).toString();
    }

    private String addComment(String commentText, String... fragments) {
        return addComment(commentText, 0, fragments);
    }

    private String indent() {
        // Example: a column of 40 gives a threshold of 22, and the sixth level reaches 24 spaces,
        // which moves the column to 58. The column never moves back on undent; only
        // beginInterchange resets it.
        currentIndent += INDENTION;
        // Move the comment column right when the indentation gets close to it
        if (currentIndent.length() > currentCommentIndent.length() - COMMENT_COLUMN_INCREMENT) {
            currentCommentIndent += FixedLength.spaces(COMMENT_COLUMN_INCREMENT);
        }
        return currentIndent;
    }

    private String indent(int n) {
        // Adds at most four spaces and does not move the comment column.
        currentIndent += n < INDENTION.length() ? INDENTION.substring(0, n) : INDENTION;
        return currentIndent;
    }

    private String undent() {
        // Every undent() must follow a matching indent(), because substring throws when fewer than
        // four spaces are left.
        currentIndent = currentIndent.substring(0, currentIndent.length() - INDENTION.length());
        return currentIndent;
    }

    private String undent(int n) {
        // Removes at most four spaces, mirroring indent(n).
        int howMany = Math.min(n, INDENTION.length());
        currentIndent = currentIndent.substring(0, currentIndent.length() - howMany);
        return currentIndent;
    }

    /**
     * Examples: id 2000 with qual A gives "2000A Loop", and id 2000A with qual A stays "2000A
     * Loop". Under EDIFACT the name ends in " Segment Group" instead. Hyphenated ids that
     * NameConverter treats as segments keep only the part after the first hyphen.
     */
    static String generateLoopName(String id, String qual, EDIStandard ediStandard) {
        String result = id;
        if (result.contains("-") && NameConverter.isSegment(result)) {
            result = NameConverter.afterFirstHyphen(id);
        }

        if (FixedLength.isPresent(qual) && !result.endsWith(qual)) {
            result += qual;
        }

        result += (ediStandard == EDIStandard.EDIFACT) ? " Segment Group" : " Loop";
        return result;
    }

    /**
     * Returns the description plus the first entry that begins with the value and " = ". For
     * example, T with "T = Test" gives "Test Indicator: T = Test". The " = " keeps 1 from matching
     * "10 = ...". With no match, the description is returned unchanged.
     */
    static String withCode(String description, String actualValue, String... codeSpecificDescriptions) {
        String result = description;
        if (FixedLength.isPresent(actualValue)) {
            for (String csd : codeSpecificDescriptions) {
                if (csd.startsWith(actualValue + " = ")) {
                    result += ": " + csd;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Looks up id|value in the code dictionary and appends "value = description" on a hit. For
     * example, I01 with the value 00 uses the key I01|00. Without a code dictionary, the
     * description is returned unchanged.
     */
    private String withCodeFromDictionary(String description, String actualValue, String id) {
        String result = description;

        if (FixedLength.isPresent(actualValue) && codeDictionary != null) {
            String key = id + "|" + actualValue;
            DictionaryEntry entry = codeDictionary.getEntry(key);
            if (entry != null) {
                result += ": " + actualValue + " = " + entry.getDescription();
            }
        }

        return result;
    }


}

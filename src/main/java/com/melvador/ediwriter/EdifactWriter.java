package com.melvador.ediwriter;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.XMLTags;
import com.melvador.edireader.tokenizer.Token;
import com.melvador.edireader.util.DateTimeGenerator;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.GroupHeader;
import com.melvador.edireader.util.InterchangeHeader;
import com.melvador.edireader.util.TransactionHeader;
import com.melvador.edireader.util.base64.StringBase64Decoder;
import com.melvador.ediwriter.envelope.EnvelopeSpecification;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An EdifactWriter can be used to write the contents of an
 * XML document containing UN/EDIFACT messages. A template may
 * supply default values for the UNA, UNB and UNH segments.
 */
public class EdifactWriter extends EDIWriter {

    // State variables
    private boolean explicitGroup; // Does the group header carry an explicit type?
    /**
     * The message count stored by the last group trailer; UNZ uses it when no group was explicitly
     * declared.
     */
    private int messageCount;
    /**
     * The number of element separators owed before the next non-empty optional UNB element. Empty
     * elements only add to this count, so their separators are written only if a later element has
     * a value, and trailing empty elements vanish.
     */
    private int pendingDelimiters;
    /**
     * Set once the template's UNB segment ends before all six optional elements are read.
     */
    private boolean endOfUNBInTemplate;

    /**
     * Constructs an EdifactWriter which uses a template of the
     * UN/EDIFACT envelope. The template consists of a UNB and
     * optional UNA, UNG and UNH segments whose values serve as
     * defaults in the new UN/EDIFACT output.
     *
     * @param templateReader contains the template
     * @throws SAXException a problem reading from the template document's XML
     * @throws IOException  a problem reading from the template document
     */
    protected EdifactWriter(final EDIReader templateReader) throws SAXException, IOException {
        super(templateReader);
        getEnvelopeSpecification().initializeEdifact();
    }

    /**
     * Constructs an EdifactWriter for a DOM Document.
     *
     * @param w3cDocument XML document to be written as EDI
     */
    public EdifactWriter(final Document w3cDocument) {
        super(w3cDocument);
        getEnvelopeSpecification().initializeEdifact();
        // Only the DOM constructor adds this suffix; the template-based constructor leaves it as
        // inherited.
        setTerminatorSuffix("\n"); /* newline after each segment terminator */
    }

    @Override
    protected void writeInterchangeHeader(final InterchangeHeader interchangeHeader) throws SAXException, IOException {
        final String date = interchangeHeader.getDate();
        final String time = interchangeHeader.getTime();
        final String interchangeControl = interchangeHeader.getControl();
        final String recipientReference = interchangeHeader.getRecipientReference();
        final String applicationReference = interchangeHeader.getApplicationReference();
        final String processingPriority = interchangeHeader.getProcessingPriorityCode();
        final String acknowledgementRequest = interchangeHeader.getAcknowledgementRequest();
        final String testIndicator = interchangeHeader.getTestIndicator();
        final String agreementIdentifier = interchangeHeader.getInterchangeAgreementIdentifier();

        final String syntaxIdentifier = interchangeHeader.getSyntaxIdentifier();
        final String syntaxVersionNumber = interchangeHeader.getSyntaxVersionNumber();

        // A UNA segment is written only when the template contained one.
        if (getEnvelopeSpecification().isUnaSpecified()) generateUNA();

        output.write("UNB" + getDelimiter());

        output.write(chooseBetween(syntaxIdentifier,
                getEnvelopeSpecification().getSyntaxIdentifier()) + getSubDelimiter() + chooseBetween(syntaxVersionNumber,
                getEnvelopeSpecification().getSyntaxVersionNumber()) + getDelimiter());

        String dateAndTime;
        // Both date and time must be present to be used. Otherwise a current timestamp is
        // generated, joined by the sub-element delimiter.
        if (date != null && time != null) {
            dateAndTime = date + getSubDelimiter() + time;
        } else {
            dateAndTime = DateTimeGenerator.generate(getSubDelimiter());
        }

        output.write(interchangeHeader.getSender() + getDelimiter() + interchangeHeader.getReceiver() + getDelimiter() + dateAndTime + getDelimiter() + interchangeControl);

        // One separator is owed after the control reference. For example, with an empty recipient
        // reference and application reference "APP", the count goes from 1 to 2, and "CTRL++APP"
        // is written.
        pendingDelimiters = 1;

        // A value from the interchange header wins over the template value. The result is never
        // null, so length() is safe.
        String chosenValue = chooseBetween(recipientReference, getEnvelopeSpecification().getRecipientReference());
        if (chosenValue.length() > 0) {
            writePendingDelimiters();
            output.write(chosenValue);
        } else {
            pendingDelimiters++;
        }

        chosenValue = chooseBetween(applicationReference, getEnvelopeSpecification().getApplicationReference());
        if (chosenValue.length() > 0) {
            writePendingDelimiters();
            output.write(chosenValue);
        } else {
            pendingDelimiters++;
        }

        chosenValue = chooseBetween(processingPriority, getEnvelopeSpecification().getProcessingPriorityCode());
        if (chosenValue.length() > 0) {
            writePendingDelimiters();
            output.write(chosenValue);
        } else {
            pendingDelimiters++;
        }

        chosenValue = chooseBetween(acknowledgementRequest, getEnvelopeSpecification().getAcknowledgementRequest());
        if (chosenValue.length() > 0) {
            writePendingDelimiters();
            output.write(chosenValue);
        } else {
            pendingDelimiters++;
        }

        chosenValue = chooseBetween(agreementIdentifier, getEnvelopeSpecification().getInterchangeAgreementIdentifier());
        if (chosenValue.length() > 0) {
            writePendingDelimiters();
            output.write(chosenValue);
        } else {
            pendingDelimiters++;
        }

        chosenValue = chooseBetween(testIndicator, getEnvelopeSpecification().getTestIndicator());
        if (chosenValue.length() > 0) {
            writePendingDelimiters();
            output.write(chosenValue);
        } else {
            pendingDelimiters++;
        }

        // Note that trailing missing data is omitted. The
        // total number of elements will depend on whether
        // some were present in the template
        writeTerminator();
    }

    @Override
    protected void writeInterchangeTrailer(final int groupCount, final String interchangeControl) throws IOException {
        // UNZ Interchange trailer
        // Count of groups if a group was explicit, otherwise count of messages
        output.write("UNZ" + getDelimiter() + (explicitGroup ? groupCount : messageCount) + getDelimiter() + interchangeControl);

        writeTerminator();
    }

    @Override
    protected void writeGroupHeader(final GroupHeader groupHeader) throws IOException {
        // No group segment is written here. The call only records whether the group was explicit,
        // which decides the count written in UNZ.
        explicitGroup = FixedLength.isPresent(groupHeader.getType()); // group was explicitly declared
    }

    @Override
    protected void writeGroupTrailer(final int count, final String groupControl) {
        // No group trailer segment is written. The count is only kept for UNZ.
        messageCount = count;
    }

    @Override
    protected void writeTransactionHeader(final TransactionHeader transactionHeader) throws IOException {
        // UNH Message Header
        final XMLTags tags = DefaultXMLTags.getInstance();

        final String version = chooseBetween(transactionHeader.getAttributeValue(tags.getMessageVersion()),
                getEnvelopeSpecification().getMessageVersion());

        final String release = chooseBetween(transactionHeader.getAttributeValue(tags.getMessageRelease()),
                getEnvelopeSpecification().getMessageRelease());

        final String agency = chooseBetween(transactionHeader.getAttributeValue(tags.getAgency()),
                getEnvelopeSpecification().getControllingAgency());

        final String association = chooseBetween(transactionHeader.getAttributeValue(tags.getAssociation()),
                getEnvelopeSpecification().getAssociation());

        final String commonAccessReference = chooseBetween(transactionHeader.getAttributeValue(tags.getAccessReference()),
                getEnvelopeSpecification().getCommonAccessReference());

        // Version, release and agency are always written, even when empty, because their positions
        // in the composite are fixed. For example, type ORDERS, version D, empty release and
        // agency UN give "ORDERS:D::UN".
        output.write("UNH" + getDelimiter() + transactionHeader.getControl() + getDelimiter() + transactionHeader.getType() + getSubDelimiter() + version + getSubDelimiter() + release + getSubDelimiter() + agency);

        if (FixedLength.isPresent(association)) {
            output.write(getSubDelimiter() + association);
        }

        final String associationAssignedCode = getEnvelopeSpecification().getAssociationAssignedCode();
        // The association-assigned code comes only from the envelope specification, never from the
        // message header.
        if (FixedLength.isPresent(associationAssignedCode)) output.write(getSubDelimiter() + associationAssignedCode);

        // The common access reference is a separate element, hence the element delimiter rather
        // than the sub-element one.
        if (FixedLength.isPresent(commonAccessReference)) output.write(getDelimiter() + commonAccessReference);

        // Note that trailing missing data is omitted. The
        // total number of elements will depend on whether
        // some were present in the template
        writeTerminator();
    }

    @Override
    protected void writeTransactionTrailer(int segmentCount, final String transactionControl) throws IOException {
        // UNT Message trailer
        // Count Segment+2 to include UNH and UNT themselves.
        segmentCount += 2;
        output.write("UNT" + getDelimiter() + segmentCount + getDelimiter() + transactionControl);

        writeTerminator();
    }

    @Override
    protected void populateEnvelopeSpecificationUsingTemplate() throws SAXException, IOException {
        // The template's envelope segments are parsed here directly with the tokenizer.

        final EnvelopeSpecification envelopeSpecification = getEnvelopeSpecification();
        // The template is read in a fixed order: optional UNA, required UNB, optional UNG, then
        // required UNH. Any other layout raises EDISyntaxException.
        Token token = templateTokenizer.nextToken();

        if (token.getType() == Token.TokenType.SEGMENT_START && "UNA".equals(token.getSegmentType())) {
            envelopeSpecification.setUnaSpecified(true);
            //  Next token after "UNA" should be the empty element that was in the syntax identifier. Ignore it.
            if (templateTokenizer.nextToken().getType() != Token.TokenType.EMPTY)
                throw new EDISyntaxException("UNA in template not recognizable");

            //  This should be the unlabeled simple element containing the UNA delimiters.
            token = templateTokenizer.nextToken();
            if (token.getType() != Token.TokenType.SIMPLE) throw new EDISyntaxException("UNA in template not recognizable");
            final String value = token.getValue();

            final char[] remainder = new char[3];

            remainder[1] = (char) (getRelease() < 0 ? ' ' : getRelease());

            if (value.length() > 1) {
                // Two characters found: the first and second are taken as they are.
                remainder[0] = value.charAt(0);
                remainder[2] = value.charAt(1);
            } else if (value.length() == 1) {
                remainder[0] = value.charAt(0);
                remainder[2] = ' ';
            } else {
                remainder[0] = '.';
                remainder[2] = ' ';
            }

            // The rest of the UNA segment is discarded; the next token must open UNB.
            templateTokenizer.skipSegment();
            token = templateTokenizer.nextToken();
        }


        //  2. UNB segment
        if (token.getType() == Token.TokenType.SEGMENT_START && "UNB".equals(token.getValue())) {

            // With this flag, nextCompositeElement returns null at the end of the segment. That
            // null is how a UNB shorter than six optional elements is detected.
            boolean returnNullAtSegmentEnd = true;

            //  Next composite is the Syntax Identifier
            List<String> list = templateTokenizer.nextCompositeElement(returnNullAtSegmentEnd);
            if (list == null)
                throw new EDISyntaxException("UNB in template ends unexpectedly at the Syntax Identifier position", templateTokenizer);

            // Only the first two sub-elements, identifier and version, are kept.
            if (list.size() > 1) {
                envelopeSpecification.setSyntaxIdentifier(list.get(0));
                envelopeSpecification.setSyntaxVersionNumber(list.get(1));
                //  Ignore the rest
            } else {
                throw new EDISyntaxException("Syntax Identifier in UNB must have at least two subelements", templateTokenizer);
            }

            //  Next are the Sender, Receiver, and Date & Time. Ignore them

            for (int i = 0; i < 3; i++) templateTokenizer.nextCompositeElement();

            //  Next is the simple data element containing the interchange control reference. Ignore it.
            if (templateTokenizer.nextToken().getType() != Token.TokenType.SIMPLE)
                throw new EDISyntaxException("UNB segment in template is poorly formed", templateTokenizer);

            //  Next is the first of six elements:
            //  Recipient Reference, Application Reference, Processing Priority Code, Acknowledgement Request, Interchange Agreement Identifier, Test Indicator
            //  Some of these may be omitted. Their positions may be significant!
            while (!endOfUNBInTemplate) {

                // 6.1
                list = templateTokenizer.nextCompositeElement(returnNullAtSegmentEnd);
                // A null means the UNB ended here. The fields not yet read keep whatever values
                // the specification already had.
                if (list == null) {
                    endOfUNBInTemplate = true;
                } else {
                    // An empty composite leaves the recipient reference unchanged.
                    if (list.size() > 0) {
                        envelopeSpecification.setRecipientReference(list.get(0));
                    }
                }
                if (endOfUNBInTemplate) break;

                // 6.2
                String value = templateTokenizer.nextSimpleValue(false, true);
                if (value == null) {
                    endOfUNBInTemplate = true;
                } else {
                    envelopeSpecification.setApplicationReference(value);
                }
                if (endOfUNBInTemplate) break;

                // 6.3
                value = templateTokenizer.nextSimpleValue(false, true);
                if (value == null) {
                    endOfUNBInTemplate = true;
                } else {
                    envelopeSpecification.setProcessingPriorityCode(value);
                }
                if (endOfUNBInTemplate) break;

                // 6.4
                value = templateTokenizer.nextSimpleValue(false, true);
                if (value == null) {
                    endOfUNBInTemplate = true;
                } else {
                    envelopeSpecification.setAcknowledgementRequest(value);
                }
                if (endOfUNBInTemplate) break;

                // 6.5
                value = templateTokenizer.nextSimpleValue(false, true);
                if (value == null) {
                    endOfUNBInTemplate = true;
                } else {
                    envelopeSpecification.setInterchangeAgreementIdentifier(value);
                }
                if (endOfUNBInTemplate) break;

                // 6.6
                value = templateTokenizer.nextSimpleValue(false, true);
                if (value == null) {
                    endOfUNBInTemplate = true;
                } else {
                    envelopeSpecification.setTestIndicator(value);
                }

                // The loop body runs at most once; the loop only exists so each break can skip the
                // fields that remain.
                break;
            }

            // The remainder of UNB is skipped only when all six optional elements were read.
            if (!endOfUNBInTemplate) {
                // Skip to next segment
                while (templateTokenizer.nextToken().getType() != Token.TokenType.SEGMENT_END) ;
            }

            //  3. UNG segment
            token = templateTokenizer.nextToken();
            // A UNG segment is optional, and its contents are ignored entirely.
            if (token.getType() == Token.TokenType.SEGMENT_START && "UNG".equals(token.getSegmentType())) {

                // Skip to next segment
                while (templateTokenizer.nextToken().getType() != Token.TokenType.SEGMENT_END) ;
                token = templateTokenizer.nextToken();
            }
        } else {
            throw new EDISyntaxException("UNB in template not recognizable", templateTokenizer);
        }

        //  4. UNH segment
        if (token.getType() == Token.TokenType.SEGMENT_START && "UNH".equals(token.getSegmentType())) {
            //  First simple element should be the Message Reference Number
            //  This will either be zero length (which is OK) or a meaningless prototype value (which is also OK)
            token = templateTokenizer.nextToken();
            // The message reference must be simple or empty; its value is never used.
            if (token.getType() != Token.TokenType.SIMPLE && token.getType() != Token.TokenType.EMPTY)
                throw new EDISyntaxException("UNH in template poorly-formed at the Message Reference Number position", templateTokenizer);

            //  Next is the Message Identifier - a composite data element
            //  The message type might be zero length (which is OK) or a meaningless prototype value (which is also OK)
            token = templateTokenizer.nextToken();
            if (token.getType() == Token.TokenType.SIMPLE || token.getType() == Token.TokenType.SUB_ELEMENT) {
            } else
                throw new EDISyntaxException("UNH in template poorly-formed at the Message Reference Number position", templateTokenizer);

            token = templateTokenizer.nextToken();
            // Version, release and agency must follow as sub-elements in that order; a missing one
            // raises EDISyntaxException.
            if (token.getType() == Token.TokenType.SUB_ELEMENT) {
                envelopeSpecification.setMessageVersion(token.getValue());

                token = templateTokenizer.nextToken();
                if (token.getType() == Token.TokenType.SUB_ELEMENT) {
                    envelopeSpecification.setMessageRelease(token.getValue());

                    token = templateTokenizer.nextToken();
                    if (token.getType() == Token.TokenType.SUB_ELEMENT) {
                        envelopeSpecification.setControllingAgency(token.getValue());
                    } else
                        throw new EDISyntaxException("UNH in template poorly-formed at the Controlling Agency position", templateTokenizer);
                } else
                    throw new EDISyntaxException("UNH in template poorly-formed at the Message Release Number position", templateTokenizer);
            } else
                throw new EDISyntaxException("UNH in template poorly-formed at the Message Version Number position", templateTokenizer);

        } else {
            throw new EDISyntaxException("UNH in template not recognizable", templateTokenizer);
        }
    }

    private void generateUNA() throws IOException {
        // Generate UNA header
        final int code = getRelease();
        // A release code below 1 is written as a space in the UNA. Escaping is off only when the
        // release is -1.
        final char releaseChar = (char) (code < 1 ? ' ' : code);

        final int repCode = getRepetitionSeparator();
        final char repetitionChar = (char) (repCode < 1 ? ' ' : repCode);

        // UNA carries the characters in the order sub-element, element, decimal, release,
        // repetition. For example, ':' '+' '.' '?' '*' with terminator '\'' give "UNA:+.?*'".
        output.write("UNA" + getSubDelimiter() + getDelimiter() + getDecimal() + releaseChar + repetitionChar);

        // Segment terminator ends the UNA
        writeTerminator();
    }

    /**
     * This EDIWriter will escape any instance of the release, subElement delimiter,
     * delimiter, repetitionSeparator, or terminator characters within data. It will
     * do so by prefacing the character with the release character.
     *
     * <p/>Escaping can be turned off by calling setRelease(-1).
     *
     * @param string data
     * @return escaped data
     */
    @Override
    public String applyEscaping(String string) {
        if (string == null) {
            return "";
        }
        // The cast happens before the -1 check, but the result is used only when escaping is on.
        final char release = (char) getRelease();

        // Escaping can be turned off by calling setRelease(-1).
        if (getRelease() == -1) {
            return string;
        }

        // The release character must be escaped first. Otherwise the release characters inserted
        // by the later passes would be escaped again. With release '?' and delimiter '+', "a+b?"
        // becomes "a?+b??".
        string = escapeAll(string, release, release);
        string = escapeAll(string, getSubDelimiter(), release);
        string = escapeAll(string, getDelimiter(), release);
        final char repetitionSeparator = (char) getRepetitionSeparator();
        // A repetition separator of zero means none, so nothing is escaped for it.
        if (repetitionSeparator > 0)
            string = escapeAll(string, repetitionSeparator, release);
        string = escapeAll(string, getTerminator(), release);

        return string;
    }

    private void generateComposite() throws EDISyntaxException, IOException {
        final boolean returnNullAtSegmentEnd = true;
        final List<String> list = templateTokenizer.nextCompositeElement(returnNullAtSegmentEnd);
        if (list == null) {
            endOfUNBInTemplate = true;
            return;
        }

        endOfUNBInTemplate = false;
        final int n = list.size();
        if (n > 0) {
            writePendingDelimiters();
        } else if (n == 0) {
            pendingDelimiters++;
        }

        for (int i = 0; i < n; i++) {
            output.write(list.get(i));
            if (i != (n - 1)) {
                output.write(getSubDelimiter());
            }

        }
    }

    /**
     * Writes every owed separator, then resets the count to 1, because the element after one that
     * was written needs exactly one separator. For example, a count of 3 writes "+++".
     */
    private void writePendingDelimiters() throws IOException {
        while (pendingDelimiters-- > 0) {
            output.write(getDelimiter());
        }

        pendingDelimiters = 1;
    }

    /**
     * The template value is used only when the primary value is absent. The empty string when both
     * are absent lets callers test length() without a null check.
     */
    private String chooseBetween(final String primary, final String secondary) {
        if (FixedLength.isPresent(primary)) {
            return primary;
        } else if (FixedLength.isPresent(secondary)) {
            return secondary;
        } else {
            return "";
        }
    }

    @Override
    protected String formatAddress(final Element element) {
        // Qualifier and extra are sub-elements of the address. Without a qualifier, the extra
        // value keeps its third position: id "S" with extra "X" gives "S::X".
        final Element address = getFirstChild(element, xmlTags.getAddressTag());
        final String value = getAttributeValue(address, xmlTags.getIdAttribute());
        final String qualifier = getAttributeValue(address, xmlTags.getQualifierAttribute());
        final String extra = getAttributeValue(address, xmlTags.getAddressExtraAttribute());

        String formattedAddress = value;
        if (FixedLength.isPresent(qualifier)) {
            formattedAddress += getSubDelimiter() + qualifier;
            if (FixedLength.isPresent(extra)) {
                formattedAddress += "" + getSubDelimiter() + extra;
            }
        } else if (FixedLength.isPresent(extra)) {
            formattedAddress += "" + getSubDelimiter() + getSubDelimiter() + extra;
        }

        return formattedAddress;
    }

    private String escapeAll(final String string, final char special, final char release) {
        // A space stands for an unused separator, so spaces in data are never escaped.
        if (special == ' ')
            return string; // nothing to escape
        String result = string;
        int searchFrom = 0;
        int i;
        while ((i = result.indexOf(special, searchFrom)) > -1) {
            // The release character is inserted before the match. The search resumes past the
            // inserted pair, so the same character is not matched again and the loop ends.
            result = (i > 0 ? result.substring(0, i) : "") + release + result.substring(i);
            searchFrom = i + 2;
        }
        return result;
    }

    @Override
    protected int writePackage(final String encoded) throws IOException {
        // The package is base64-decoded first. Both UNO and UNP carry the decoded string's length
        // in chars.
        final String data = new StringBase64Decoder().decodeAsString(encoded);

        // Write UNO Header
        output.write("UNO" + getDelimiter() + data.length() + getDelimiter() + "objectA");
        // The raw terminator is written instead of writeTerminator(), so no suffix separates the
        // UNO header from the object data.
        output.write(getTerminator());

        // Write the object data
        output.write(data);

        // Write UNP Trailer
        output.write("UNP" + getDelimiter() + data.length() + getDelimiter() + "objectA");
        writeTerminator();

        // Two segments were written, UNO and UNP.
        return 2;
    }

    @Override
    protected ContentHandler getTemplateHandler() {
        // Template SAX events are ignored. The template envelope is read through the tokenizer in
        // populateEnvelopeSpecificationUsingTemplate.
        return new DefaultHandler();
    }

}

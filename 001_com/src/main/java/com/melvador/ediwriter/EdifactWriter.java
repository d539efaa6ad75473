package com.melvador.ediwriter;

import com.melvador.ediwriter.settings.EdiSettings;
import com.melvador.edireader.EdiDefaults;
import com.melvador.edireader.EdiException;
import com.melvador.edireader.EdiReader;
import com.melvador.edireader.EdiStandard;
import com.melvador.edireader.XmlTags;
import com.melvador.edireader.n.Token;
import com.melvador.edireader.n.TokenType;
import com.melvador.edireader.support.EdiUtil;
import com.melvador.edireader.support.GroupHeader;
import com.melvador.edireader.support.InterchangeHeader;
import com.melvador.edireader.support.Strings;
import com.melvador.edireader.support.TransactionHeader;
import com.melvador.edireader.support.encoding.BinaryEncoder;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes EDIFACT from EDI events, using the separators and defaults taken
 * from a template.
 */
final public class EdifactWriter extends WriterBase {

    /**
     * Whether the group header carried a group type. Selects which count the
     * UNZ segment reports.
     */
    private boolean controlRefPresent = false;

    /**
     * Count reported in the UNZ segment when no group type was given.
     */
    private int segmentCount;

    /**
     * UNB segments can have a number of intermediate elements that are
     * empty. Postpone these until we know if there is anything else to output in that segment.
     */
    private int pendingDelimiters;

    /**
     * Set once the template's UNB segment has no further elements to read.
     */
    private boolean templateExhausted;

    protected EdifactWriter(EdiReader ediReader) throws EdiException {
        super(ediReader);
        setStandard(EdiStandard.EDIFACT);
        getOptions();
    }

    /**
     * Creates a writer configured from a DOM template.
     * @param template
     */
    public EdifactWriter(Document template) {
        super(template);
        setStandard(EdiStandard.EDIFACT);
        getOptions();
        setLineTerminator("\n");
    }

    @Override
    final protected void writeInterchangeHeader(InterchangeHeader interchangeHeader) throws IOException {

        String senderId = interchangeHeader.getSenderId();
        String senderIdCode = interchangeHeader.getSenderIdCode();
        String recipientId = interchangeHeader.getRecipientId();

        String routingOrganization = interchangeHeader.getRoutingOrganization();
        String applicationRef = interchangeHeader.getApplicationRef();
        String priorityCode = interchangeHeader.getPriorityCode();
        String ackRequest = interchangeHeader.getAckRequest();
        String testIndicator = interchangeHeader.getTestIndicator();
        String commsAgreement = interchangeHeader.getCommsAgreement();

        // Optional overrides
        String senderAddress = interchangeHeader.getSenderAddress();
        String recipientAddress = interchangeHeader.getRecipientAddress();

        // The separators are written out in a UNA segment.

        if (getOptions().isAckRequested()) {
            // This block runs only when the template began with a UNA segment, because
            // readTemplateHeader sets the ack-requested flag on reading one.
            char repSep;
            int repetition;
            // A value of zero or less has no character to show, so a space fills its UNA position.
            // The same variable is reused for the second value below.
            if ((repetition = getMaxSegmentLength()) <= 0)
                repSep = ' ';
            else
                repSep = (char) repetition;

            char segmentSep;
            if ((repetition = nextRepetition()) <= 0)
                segmentSep = ' ';
            else
                segmentSep = (char) repetition;

            // The characters after the UNA tag are positional: component separator, nextChar(),
            // escape character, then the two values chosen above. Reordering them changes the
            // meaning of every position.
            out.write("UNA"
                    + getComponentSeparator()
                    + nextChar()
                    + getEscapeCharacter()
                    + repSep
                    + segmentSep);
            writeSegmentEnd();
        }

        out.write("UNB" + nextChar()); // UNB tag

        // Header values win over template options. firstNonEmpty returns "" when both are absent,
        // so an empty element is written.
        out.write(firstNonEmpty(senderAddress,getOptions().getSenderAddress())
                + getComponentSeparator()
                + firstNonEmpty(recipientAddress,getOptions().getRecipientAddress())
                + nextChar());

        String senderIdAndCode;

        // Both the id and its code must be present. Otherwise a default composite built from the
        // component separator is written in their place.
        if (senderId != null && senderIdCode != null)
            senderIdAndCode = senderId + getComponentSeparator() + senderIdCode;
        else
            senderIdAndCode = EdiUtil.defaultComposite(getComponentSeparator());

        out.write(interchangeHeader.getSender() + nextChar()
                + interchangeHeader.getRecipient() + nextChar()
                + senderIdAndCode + nextChar()
                + recipientId);

        // The separator after recipientId is itself deferred, so nothing trails it if every
        // optional element is empty. For example, with routing organization empty and
        // applicationRef present, the count reaches 2 and the output is "recipientId" + two
        // separators + applicationRef.
        pendingDelimiters = 1;

        String optional;
        // Only the routing organization falls back to a template option. firstNonEmpty never
        // returns null, so length() cannot fail here.
        if ((optional = firstNonEmpty(routingOrganization,getOptions().getRoutingOrganization())).length() != 0) {
            writePendingDelimiters();
            out.write(optional);
        } else
            ++pendingDelimiters;

        // The order of these blocks fixes each value's position in UNB. Moving one block shifts
        // every later value.
        if (Strings.isPresent(optional = applicationRef)) {
            writePendingDelimiters();
            out.write(optional);
        } else
            ++pendingDelimiters;

        if (Strings.isPresent(optional = priorityCode)) {
            writePendingDelimiters();
            out.write(optional);
        } else
            ++pendingDelimiters;

        if (Strings.isPresent(optional = ackRequest )) {
            writePendingDelimiters();
            out.write(optional);
        } else
            ++pendingDelimiters;

        if (Strings.isPresent(optional = commsAgreement)) {
            writePendingDelimiters();
            out.write(optional);
        } else
            ++pendingDelimiters;

        if (Strings.isPresent(optional = testIndicator)) {
            writePendingDelimiters();
            out.write(optional);
        } else
            ++pendingDelimiters;

        // Separators still pending are dropped, so trailing empty elements leave no trailing
        // separators.
        writeSegmentEnd();
    }

    @Override
    final protected void writeInterchangeTrailer(int transactionCount, String icn) throws IOException {

        // Without a group type, segmentCount holds the number of UNT segments written, or the last
        // group's message count if a group trailer came after them.
        out.write("UNZ" + nextChar()
                + (controlRefPresent ? transactionCount : segmentCount) + nextChar()
                + icn);
        writeSegmentEnd();
    }

    /**
     * No UNG segment is written. Each group header overwrites the flag, so the last group's type
     * decides which count UNZ reports.
     */
    @Override
    final protected void writeGroupHeader(GroupHeader groupHeader) {
        // Just note whether group support is implied
        controlRefPresent = groupHeader.getGroupType() != null;
    }

    /**
     * Nothing is written. This overwrites the running count that writeTransactionTrailer
     * increments.
     */
    @Override
    final protected void writeGroupTrailer(int transactionCount, String referenceNumber) {
        // Buffer up the count
        segmentCount = transactionCount;
    }

    @Override
    final protected void writeTransactionHeader(TransactionHeader header) throws IOException {

        XmlTags settings = EdiDefaults.getTags();

        // Defaults can be overridden
        String messageType = firstNonEmpty(header.getValue(settings.messageTypeAttribute()),getOptions().getMessageType());
        String version = firstNonEmpty(header.getValue(settings.versionAttribute()),getOptions().getVersion());
        String release = firstNonEmpty(header.getValue(settings.releaseAttribute()),getOptions().getRelease());
        String ctrlAgency = firstNonEmpty(header.getValue(settings.agencyAttribute()),getOptions().getControllingAgency());
        String password = firstNonEmpty(header.getValue(settings.passwordAttribute()), getOptions().getPassword());

        // The composite order is document type, message type, version, release. Each part is
        // separated by a component separator, even when empty.
        out.write("UNH"
                + nextChar() // UNH tag
                + header.getControlNumber() + nextChar()
                + header.getDocumentType() + getComponentSeparator()
                + messageType + getComponentSeparator()
                + version + getComponentSeparator()
                + release);

        String optional;
        // The association code comes only from the options, never from the header.
        if (Strings.isPresent(optional = ctrlAgency))
            out.write(getComponentSeparator() + optional);

        // if association assigned code included
        if (Strings.isPresent(optional = getOptions().getAssociationCode()))
            out.write(getComponentSeparator() + optional);

        // if common access reference included
        if (Strings.isPresent(password))
            out.write(nextChar() + password);

        writeSegmentEnd();
    }

    /**
     * Complete the UNT segment of an EDIFACT Message using the
     * specified count and message reference number.
     *
     * @param messageSegmentCount      A running count of the number of segments written to
     *                    the message so far.
     * @param messageRefNumber A reference number for the message
     */
    @Override
    final protected void writeTransactionTrailer(int messageSegmentCount, String messageRefNumber) throws IOException {

        // The +2 is for the UNH and UNT segments not counted in messageSegmentCount.
        final int segmentCount = messageSegmentCount + 2;

        // The count includes this UNT and its UNH. For example, 5 body segments give a count of 7.
        out.write("UNT" + nextChar() // UNT tag
                + segmentCount + nextChar() // Message segment count
                + messageRefNumber); // Control number
        writeSegmentEnd();

        // When no group type is given, this count gets written in
        // the Interchange Trailer.
        this.segmentCount++;
    }

    /**
     * Reads the template in this order: an optional UNA, a required UNB, an optional UNG, then a
     * required UNH. A missing UNB or UNH raises EdiException.
     */
    @Override
    final protected void readTemplateHeader() throws EdiException {

        EdiSettings settings = getOptions();

        Token token;

        // A syntax template for EDIFACT does not necessarily include a UNA
        // segment. If the first segment is UNA, process it and then continue
        // with UNB. The separators read from it are not kept.
        if ((token = tokenizer.nextToken()).getType() == TokenType.SEGMENT_START &&
                "UNA".equals(token.getSegmentTag())) {
            // This flag is what later makes writeInterchangeHeader emit a UNA.
            settings.setAckRequested(true);
            // A template UNA must be an empty token followed by one simple token holding the
            // service characters. Anything else is rejected.
            if (tokenizer.nextToken().getType() != TokenType.EMPTY)
                throw new EdiException("UNA in template not recognizable");

            Token characters;
            if ((characters = tokenizer.nextToken()).getType() != TokenType.SIMPLE)
                throw new EdiException("UNA in template not recognizable");
            
            // Unpack segment
            String sequence = characters.getValue();

            final char[] separators = new char[3];

            separators[1] = getMaxSegmentLength() < 0 ? ' ' : (char) getMaxSegmentLength();

            if (sequence.length() > 1) {
                separators[0] = sequence.charAt(0);
                separators[2] = sequence.charAt(1);
            } else if (sequence.length() == 1) {
                separators[0] = sequence.charAt(0);
                separators[2] = ' ';
            } else {
                separators[0] = '.';
                separators[2] = ' ';
            }

            tokenizer.advance();

            token = tokenizer.nextToken();
        }

        if (token.getType() == TokenType.SEGMENT_START && "UNB".equals(token.getValue())) {

            List<String> syntaxId;

            // The syntax identifier must have at least two subelements: the identifier and then
            // the version.
            if ((syntaxId = tokenizer.nextSubElements(true)) == null)
                throw new EdiException("UNB in template ends unexpectedly at the Syntax Identifier position",
                        tokenizer);

            if (syntaxId.size() > 1) {
                settings.setSyntaxIdentifier(syntaxId.get(0));
                settings.setSyntaxVersion(syntaxId.get(1));

                // pass over the next three entries of the template
                for (int i = 0; i < 3; i++)
                    tokenizer.skipElement();

                // The element after the three skipped ones must be a simple value. It is read and
                // then discarded.
                if ((token = tokenizer.nextToken()).getType() == TokenType.SIMPLE) {
                } else
                    throw new EdiException("UNB segment in template is poorly formed", tokenizer);
            } else
                throw new EdiException("Syntax Identifier in UNB must have at least two subelements", tokenizer);

            String name;

            // Once any read returns null, all later fields stay unset. The flag is never cleared,
            // so it also governs later calls on this instance.
            if (!templateExhausted) {
                if ((syntaxId = tokenizer.nextSubElements(true)) != null) {
                    if (!syntaxId.isEmpty())
                        settings.setRecipientReference(syntaxId.get(0)); // just unpack first subelement
                } else
                    templateExhausted = true;
            }

            if (!templateExhausted)
                if ((name = tokenizer.nextElementValue(false, true)) != null) {
                    settings.setApplicationReference(name);
                } else
                    templateExhausted = true;

            if (!templateExhausted)
                if ((name = tokenizer.nextElementValue(false, true)) != null) {
                    settings.setPriority(name);
                } else
                    templateExhausted = true;

            if (!templateExhausted)
                if ((name = tokenizer.nextElementValue(false, true)) != null) {
                    settings.setAcknowledgementRequest(name);
                } else
                    templateExhausted = true;

            if (!templateExhausted)
                if ((name = tokenizer.nextElementValue(false, true)) != null) {
                    settings.setCommsAgreement(name);
                } else
                    templateExhausted = true;

            if (!templateExhausted)
                if ((name = tokenizer.nextElementValue(false, true)) != null) {
                    settings.setTestIndicator(name);
                } else
                    templateExhausted = true;

            // This runs only when all six fields were read. Otherwise the next token read below is
            // taken as the start of the following segment.
            if (!templateExhausted) // skip the rest of the UNB segment
                while (tokenizer.nextToken().getType() != TokenType.SEGMENT_END)
                    ;

        } else
            throw new EdiException("UNB in template not recognizable", tokenizer);


        // A template UNG is skipped whole. The token then holds the segment that follows it.
        if ((token = tokenizer.nextToken()).getType() == TokenType.SEGMENT_START &&
                "UNG".equals(token.getSegmentTag())) {
            // the template's UNG segment is skipped
            while (tokenizer.nextToken().getType() != TokenType.SEGMENT_END)
                ;

            token = tokenizer.nextToken();
        }

        if (token.getType() == TokenType.SEGMENT_START &&
                "UNH".equals(token.getSegmentTag())) {

            // The message reference number may be empty. The three positions after the message
            // type must each be a sub-element, or the template is rejected.
            if (((token = tokenizer.nextToken()).getType() != TokenType.SIMPLE)
                    && (token.getType() != TokenType.EMPTY))
                throw new EdiException("UNH in template poorly-formed at the Message Reference Number position", tokenizer);

            // skip message type subelements
            if (((token = tokenizer.nextToken()).getType() != TokenType.SIMPLE)
                    && (token.getType() != TokenType.SUB_ELEMENT))
                throw new EdiException("UNH in template poorly-formed at the Message Reference Number position", tokenizer);

            if ((token = tokenizer.nextToken()).getType() == TokenType.SUB_ELEMENT)
                settings.setDateTime(token.getValue());
            else
                throw new EdiException("UNH in template poorly-formed at the Message Version Number position", tokenizer);

            if ((token = tokenizer.nextToken()).getType() == TokenType.SUB_ELEMENT)
                settings.setAckId(token.getValue());
            else
                throw new EdiException("UNH in template poorly-formed at the Message Release Number position", tokenizer);

            if ((token = tokenizer.nextToken()).getType() == TokenType.SUB_ELEMENT)
                settings.setAckRef(token.getValue());
            else
                throw new EdiException("UNH in template poorly-formed at the Controlling Agency position", tokenizer);

        } else
            throw new EdiException("UNH in template not recognizable", tokenizer);
    }

    @Override
    public final String encode(String data) {
        // A null value encodes to an empty string rather than failing.
        if (data == null)
            return "";

        final char repChar;

        if ((repChar = (char) getMaxSegmentLength()) != -1) {
            // Precede the escape character and every separator with the escape character.
            String result = replaceSeparator(data, repChar, repChar);
            result = replaceSeparator(result, getComponentSeparator(), repChar);
            result = replaceSeparator(result, nextChar(), repChar);

            char repetitionChar;
            // This step is skipped when nextRepetition() yields zero.
            if ((repetitionChar = (char) nextRepetition()) > 0)
                result = replaceSeparator(result, repetitionChar, repChar);

            data = replaceSeparator(result, getSegmentTerminator(), repChar);
        }

        return data;
    }

    /**
     * For elements that an output stream might have omitted, the corresponding
     * separators are emitted to preserve the intermediate structure.
     *
     * @throws IOException
     */
    private void writePendingDelimiters() throws IOException {
        // After the loop, the count is reset to 1, because the separator before the next element
        // is still owed.
        while (pendingDelimiters-- > 0)
            out.write(nextChar()); // intermediate delimiters
        pendingDelimiters = 1; // trailing delimiter always pending
    }

    /**
     * Utility for choosing the first non-empty string from two. Values from
     * the actual content take precedence over values from the template.
     *
     * @param string1 The first string to examine for content.
     * @param string2 The second string to examine for content.
     * @return The one of the two strings with content, or an empty string
     */
    private static String firstNonEmpty(String string1, String string2) {
        if (Strings.isPresent(string1))
            return string1;

        if (Strings.isPresent(string2))
            return string2;

        return "";
    }

    /**
     * Format one address.
     *
     * @param parent A DOM node that has a child node containing the address.
     * @return A delimited String of the address and its sub-addresses
     */
    @Override
    final protected String formatAddress(Element parent) {
        Element child = findChild(parent, tags.addressElement());

        String address;
        address = getAttribute(child, tags.addressAttribute());

        String subAddress;
        String subAddress2;

        subAddress = getAttribute(child, tags.subAddressAttribute());
        subAddress2 = getAttribute(child, tags.subAddress2Attribute());

        String delimitedAddress = address;

        // If only the second sub-address is present, two component separators keep it in third
        // position. For example, address A with sub-address2 C gives "A::C".
        if (Strings.isPresent(subAddress)) {
            delimitedAddress += getComponentSeparator() + subAddress;
            if (Strings.isPresent(subAddress2))
                delimitedAddress += getComponentSeparator() + subAddress2;
        } else if (Strings.isPresent(subAddress2))
            delimitedAddress += getComponentSeparator() + getComponentSeparator() + subAddress2;

        return delimitedAddress;
    }

    /**
     * Utility for inserting a character in front of every occurrence of a
     * separator in one String.
     *
     * @param data        The original String
     * @param separator   The character to be preceded
     * @param replacement The character inserted before each separator
     * @return A String with the replacement character placed before every
     *         separator
     */
    private static String replaceSeparator(String data, char separator,
                                           char replacement) {
        // A space stands for "no separator", so nothing is escaped.
        if (separator == ' ')
            return data;

        String result = data;
        int fromIndex = 0;
        int separatorPos;

        while ((separatorPos = result.indexOf(separator, fromIndex)) >= 0) {
            String beforeSeparator;

            if (separatorPos > 0)
                beforeSeparator = result.substring(0, separatorPos);
            else
                beforeSeparator = "";

            result = beforeSeparator + replacement
                    + result.substring(separatorPos);

            // Skips the inserted character and the separator itself, so the same separator is not
            // found again. This keeps the loop finite even when the replacement equals the
            // separator.
            fromIndex = separatorPos + 2;
        }

        return result;
    }

    @Override
    protected final int writeBinary(String objectData) throws IOException {

        objectData = new BinaryEncoder().encode(objectData);

        // Both UNO and UNP report the length of the encoded data, not of the input.
        out.write("UNO"
                + nextChar()
                + objectData.length()
                + nextChar()
                + "objectA");

        // The encoded data follows this terminator directly, with no segment of its own.
        out.write(getSegmentTerminator());

        out.write(objectData);

        out.write("UNP"
                + nextChar()
                + objectData.length()
                + nextChar()
                + "objectA");
        writeSegmentEnd();

        // Reports the two segments written, UNO and UNP.
        return 2;
    }

    @Override
    protected final ContentHandler createContentHandler() {
        // DefaultHandler ignores every event it receives.
        return new DefaultHandler();
    }
}

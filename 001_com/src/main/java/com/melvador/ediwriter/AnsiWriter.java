package com.melvador.ediwriter;

import com.melvador.ediwriter.settings.EdiSettings;
import com.melvador.edireader.EdiDefaults;
import com.melvador.edireader.EdiException;
import com.melvador.edireader.EdiReader;
import com.melvador.edireader.EdiStandard;
import com.melvador.edireader.n.Token;
import com.melvador.edireader.n.TokenType;
import com.melvador.edireader.util.EdiUtil;
import com.melvador.edireader.util.GroupHeader;
import com.melvador.edireader.util.InterchangeHeader;
import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.TransactionHeader;
import com.melvador.edireader.util.encoding.BinaryEncoder;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;

/**
 * This writer specialized for ANSI X.12 interchanges, using a DOM as its
 * intermediate representation.
 */
public final class AnsiWriter extends WriterBase {
    /**
     * Construct an AnsiWriter instance from an EdiReader. The delimiters are taken from the
     * reader, and a content handler that ignores content is installed on the reader.
     *
     * @param reader the EdiReader to use
     * @throws com.melvador.edireader.EdiException if the reader and its tokenizer disagree on the
     *                                               segment terminator, or the template header is not recognizable
     */
    protected AnsiWriter(EdiReader reader) throws EdiException {
        // The template header is read inside the superclass constructor, before the standard is
        // set and the option defaults are initialized here.
        super(reader);
        setStandard(EdiStandard.ANSI);
        getOptions().initDefaults();
    }

    /**
     * Construct an AnsiWriter instance that extracts EDI from a DOM.
     *
     * @param document the DOM from which to extract EDI
     */
    public AnsiWriter(Document document) {
        super(document);

        // These separators apply only when writing from a DOM. The reader-based constructor takes
        // its delimiters from the reader instead.
        setStandard(EdiStandard.ANSI);
        getOptions().initDefaults();

        setElementSeparator('*');
        setComponentSeparator(':');
        setRepetitionSeparator('$');
        setLineTerminator("\n");
        setCodePage(0);
    }

    /**
     * Emit a X12 interchange header (ISA). Note that the value of the "nextChar" represents the
     * element separator character that will be used for this interchange.
     *
     * @param header a description of an ANSI X12 interchange header segment
     * @throws IOException if the underlying output resource reports an error
     */
    @Override
    protected final void writeInterchangeHeader(InterchangeHeader header) throws IOException {
        // The ISA elements are written in position order. Each one is followed by the element
        // separator except the last (ISA16), which goes straight to the segment terminator.
        out.write("ISA" + nextChar());

        // ISA01 through ISA04 come from the header if present; else from options
        String authQualifier = header.getAuthorizationQualifier();
        // Only the fallback from options is padded, here to 2 characters. A non-blank header value
        // is written as given, whatever its width.
        if (authQualifier == null || authQualifier.trim().isEmpty())
            authQualifier = Strings.pad(getOptions().getAuthorizationQualifier(), 2);

        String authInfo = header.getAuthorizationInformation();
        // The fallback from options is padded to 10 characters. A header value is not padded.
        if (authInfo == null || authInfo.trim().isEmpty())
            authInfo = Strings.pad(getOptions().getAuthorizationInformation(), 10);

        String securityQualifier = header.getSecurityQualifier();
        if (securityQualifier == null || securityQualifier.trim().isEmpty())
            securityQualifier = Strings.pad(getOptions().getSecurityQualifier(), 2);

        String securityInfo = header.getSecurityInformation();
        if (securityInfo == null || securityInfo.trim().isEmpty())
            securityInfo = Strings.pad(getOptions().getSecurityInformation(), 10);


        out.write(authQualifier + nextChar()
                + authInfo + nextChar()
                + securityQualifier + nextChar()
                + securityInfo + nextChar());

        // Date and time if present in header; else a default value
        String dateAndTime;
        // The default date and time is used unless both the date and the time are present. A date
        // without a time falls back entirely.
        if (header.getDate() != null && header.getTime() != null) {
            dateAndTime = header.getDate() + nextChar() + header.getTime();
        } else {
            // The element separator is passed in so the default date and time can be joined into
            // two elements.
            dateAndTime = EdiUtil.defaultDateAndTime(nextChar());
        }
        out.write(header.getSenderAddress() + nextChar()
                + header.getReceiverAddress() + nextChar()
                + dateAndTime + nextChar());

        // isaElevenValue returns a single character, possibly a space, so this element is never
        // empty.
        out.write(String.valueOf(isaElevenValue(header, getOptions())) + nextChar());

        // Version if present in header; else value from options
        String valueldVersion = header.getVersion();
        if (valueldVersion == null || valueldVersion.trim().isEmpty())
            valueldVersion = getOptions().getInterchangeVersion();
        // The version is padded to 5 characters whether it comes from the header or from options.
        out.write(Strings.pad(valueldVersion, 5) + nextChar());

        // Interchange control number if present in header; else a fixed first value
        String interchControlNo = header.getControlNumber();
        // A null control number becomes "000000001" for this segment only; the header keeps null.
        // A value of 9 or more characters is written unchanged.
        if (interchControlNo == null)
            interchControlNo = "000000001";
        else if (interchControlNo.length() < 9) {
            // widen to 9 digits and keep the widened value in the header
            interchControlNo = Strings.padNumber(interchControlNo, 9);
            // The widened value is stored back so later reads of the header's control number see
            // the same text that was written.
            header.setControlNumber(interchControlNo);
        }
        out.write(interchControlNo + nextChar());

        // ackReq if present in header; else value from options
        String ackReq = header.getAcknowledgmentRequested();
        if (ackReq == null || ackReq.trim().isEmpty())
            ackReq = Strings.pad(getOptions().getAcknowledgmentRequested(), 1);

        // usage indicator if present in header; else value from options
        String usageInd = header.getUsageIndicator();
        if (usageInd == null || usageInd.trim().isEmpty())
            usageInd = Strings.pad(getOptions().getUsageIndicator(), 1);
        out.write(ackReq + nextChar()
                + usageInd + nextChar());

        // ISA16 (component separator as first char in a 1-char string)
        out.write(getComponentSeparator());

        writeSegmentEnd();
    }

    /**
     * Chooses the ISA11 character from the header version. A missing or non-numeric version gives
     * a space. Up to 401 (for example "00401" parses to 401), the standards identifier is used,
     * falling back from the header to options and then to "U". Above 401 (for example "00501"),
     * the repetition code from options is used.
     */
    private static char isaElevenValue(InterchangeHeader header, EdiSettings options) {
        String versionStr;
        versionStr = header.getVersion();
        if (!Strings.isPresent(versionStr)) return ' ';
        int version;
        try {
            version = Integer.parseInt(versionStr);
        } catch (NumberFormatException e) {
            return ' ';
        }

        if (version <= 401) {
            String repExceptString = header.getStandardsIdentifier();
            // A single space counts as absent, the same as null or empty.
            if (!Strings.isPresent(repExceptString) || " ".equals(repExceptString)) {
                repExceptString = options.getStandardsIdentifier();
                if (!Strings.isPresent(repExceptString) || " ".equals(repExceptString))
                    repExceptString = "U";
            }
            // Only the first character of a longer identifier is used.
            return repExceptString.charAt(0);
        }
        int repExcep = options.getRepetitionCode();
        // A repetition code of 0 means none is set, so a space is written.
        return repExcep == 0 ? ' ' : (char) repExcep;
    }

    /**
     * Emit an X12 interchange trailer (IEA).
     *
     * @param groupCount          how many groups were represented in this interchange
     * @param interchangeControlNo the value from the interchange header ISA13 element
     * @throws IOException if the underlying output resource reports an error
     */
    @Override
    protected final void writeInterchangeTrailer(int groupCount, String interchangeControlNo)
            throws IOException {
        // IEA02 must equal ISA13. The caller passes the control number from the header after any
        // widening.
        out.write("IEA" + nextChar() + groupCount
                + nextChar() + interchangeControlNo);
        writeSegmentEnd();
    }

    /**
     * Emit an X12 group header (GS).
     *
     * @param header a description of a group header segment
     * @throws IOException if the underlying output resource reports an error
     */
    @Override
    protected final void writeGroupHeader(GroupHeader header) throws IOException {
        // GS elements are concatenated without null checks, so a missing attribute is written as
        // the text "null".
        String tempStr = "GS" + nextChar() + header.getGroupType() + nextChar()
                + header.getApplSender() + nextChar()
                + header.getApplReceiver() + nextChar()
                + header.getDate() + nextChar()
                + header.getTime() + nextChar()
                + header.getControl() + nextChar()
                + header.getStandardCode();
        // GS08 and its preceding separator are written only when a version is present, so no empty
        // trailing element is produced.
        String version = header.getVersion();
        if (Strings.isPresent(version))
            tempStr += nextChar() + header.getVersion();
        out.write(tempStr);
        writeSegmentEnd();
    }

    /**
     * Emit an X12 group trailer (GE).
     *
     * @param groupCount         number of transactions sets in this group
     * @param groupControlNumber the value from the corresponding GS08 element
     * @throws IOException if the underlying output resource reports an error
     */
    @Override
    protected final void writeGroupTrailer(int groupCount, String groupControlNumber) throws IOException {
        out.write("GE" + nextChar() + groupCount + nextChar() + groupControlNumber);
        writeSegmentEnd();
    }

    /**
     * Emit a transaction header (ST).
     *
     * @param header a description of a transaction header segment
     * @throws IOException if the underlying output resource reports an error
     */
    @Override
    protected final void writeTransactionHeader(TransactionHeader header) throws IOException {
        // Only one third element is written. The convention attribute takes precedence over the
        // control number. When neither is present, the segment ends after the version.
        out.write("ST" + nextChar() + header.getType() + nextChar()
                + header.getVersion());
        String attribString = header.getAttribute(EdiDefaults.getXmlTags().getConventionAttribute());
        if (Strings.isPresent(attribString))
            out.write(nextChar() + attribString);
        else if (Strings.isPresent(header.getControlNumber()))
            out.write(nextChar() + header.getControlNumber());
        writeSegmentEnd();
    }

    /**
     * Emit a transaction trailer (SE).
     *
     * @param segmentCount       number of segments in the transaction set
     * @param transactionControl the value from the corresponding ST02 element
     * @throws IOException if the underlying resource reports an error
     */
    @Override
    protected final void writeTransactionTrailer(int segmentCount, String transactionControl)
            throws IOException {
        // The caller counts only body segments. For example, 5 body segments give SE01 = 7.
        segmentCount += 2;  // Count the ST and SE segments involved
        out.write("SE" + nextChar() + segmentCount + nextChar()
                + transactionControl);
        writeSegmentEnd();
    }

    /**
     * Based on a DOM element representing an interchange acknowledgement, this method
     * emits an ANSI TA1 segment.
     *
     * @param element an element representing an interchange acknowledgement
     * @throws IOException if the underlying output resource reports an error
     */

    @Override
    protected final void writeInterchangeAck(Element element) throws IOException {
        String interchangeControlNumber = getAttribute(element, getSettings().getControlAttribute());
        String acknowledgedInterchangeDate = getAttribute(element, getSettings().getDateAttribute());
        String acknowledgedInterchangeTime = getAttribute(element, getSettings().getTimeAttribute());
        String interchangeAckCode = getAttribute(element, getSettings().getAckCodeAttribute());
        String interchangeNoteCode = getAttribute(element, getSettings().getNoteCodeAttribute());

        String outStr = "TA1" + nextChar() + interchangeControlNumber + nextChar()
                + acknowledgedInterchangeDate + nextChar()
                + acknowledgedInterchangeTime + nextChar()
                + interchangeAckCode;
        // The note code element is optional and is omitted entirely when absent, so no empty
        // trailing element is produced.
        if (Strings.isPresent(interchangeNoteCode))
            outStr += nextChar() + interchangeNoteCode;

        out.write(outStr);
        writeSegmentEnd();
    }


    /**
     * Return a formatted view of a DOM representation of an address.<br>
     */
    @Override
    protected final String formatAddress(Element addressElement) {
        // The address element must have an <address> child. The result spans two elements: a
        // qualifier padded to 2, the separator, then an id padded to 15.
        Element addressEl = findChild(addressElement, "address");
        String senderId = Strings.pad(getAttribute(addressEl, "Id"), 15);
        String qualifier = Strings.pad(getAttribute(addressEl, "Qual"), 2);
        return qualifier + nextChar() + senderId;
    }

    /**
     * Tokenizes the template's ISA and copies its acknowledgment-requested and usage-indicator
     * values into the options. Throws if the first token is not an ISA segment start.
     */
    @Override
    protected final void readTemplateHeader() throws EdiException {
        EdiSettings options = getOptions();
        Token idToken = tokenizer.nextToken();
        if (idToken.getType() != TokenType.SEGMENT_START || !"ISA".equals(idToken.getValue()))
            throw new EdiException("ISA in template not recognizable", tokenizer);

        // skip the tokens ahead of the two values taken from the template
        for (int i = 0; i < 4; i++) tokenizer.nextToken();
        for (int i = 0; i < 6; i++) tokenizer.nextToken();
        for (int i = 0; i < 3; i++) tokenizer.nextToken();

        // After the ISA token, 13 tokens (4 + 6 + 3) are skipped. The next two tokens are taken in
        // this order.
        options.setAcknowledgmentRequested(tokenizer.nextToken().getValue());
        options.setUsageIndicator(tokenizer.nextToken().getValue());
    }

    /**
     * Writes one BIN segment holding the encoded length and the encoded text. It returns 1 so the
     * segment counts toward SE01.
     */
    @Override
    protected final int writeBinary(String binaryString) throws IOException {
        BinaryEncoder encoder = new BinaryEncoder();
        String encoded = encoder.encode(binaryString);
        out.write("BIN" + nextChar() + encoded.length() + nextChar() + encoded);
        writeSegmentEnd();
        return 1;
    }

    /**
     * Replace each special character appearing in the input string with its ANSI
     * representation.
     *
     * @param input the string to be encoded
     * @return the encoded string
     */
    @Override
    public final String encode(String input) {
        // A null input yields an empty string, so callers can concatenate without checks.
        if (input == null)
            return "";

        // The element separator, component separator and segment terminator are each replaced by
        // '?'. For example, "A*B" becomes "A?B" when '*' is the separator. All three map to the
        // same character, so the order of replacement does not matter.
        String new_string = input.replace(nextChar(), '?');
        new_string = new_string.replace(getComponentSeparator(), '?');
        new_string = new_string.replace(getSegmentTerminator(), '?');
        return new_string;
    }

    /**
     * Installed on the reader so the reader's parse events produce no output of their own.
     */
    @Override
    protected final ContentHandler createContentHandler() {
        return new NullContentHandler();
    }
}

/*
 * Writes an HL7 message by building the MSH header from an interchange header and writing it
 * followed by a terminator. Every hook for group headers, transaction headers, trailers and
 * acknowledgements writes nothing. The delimiter characters come from inherited getters. The
 * repetition separator and release are ints, and the private helpers turn them into chars, storing
 * a default back when the value is negative. No template handler or template-based envelope setup
 * is provided.
 */
package com.melvador.ediwriter.hl7;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.GroupHeader;
import com.melvador.edireader.util.InterchangeHeader;
import com.melvador.edireader.util.TransactionHeader;
import com.melvador.ediwriter.EDIWriter;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class HL7Writer extends EDIWriter {

    /**
     * Delegates to EDIWriter with a reader used as the template.
     */
    public HL7Writer(EDIReader templateReader) throws SAXException, IOException {
        super(templateReader);
    }

    public HL7Writer(Document document) {
        super(document);
    }

    /**
     * Left empty, so no envelope values are taken from a template; whatever is already set on the
     * writer is used.
     */
    protected void populateEnvelopeSpecificationUsingTemplate()
            throws SAXException, IOException {
    }

    protected ContentHandler getTemplateHandler() {
        return null;
    }

    /**
     * A null element yields a single delimiter. An element without an address child throws.
     * Otherwise the result is Id, the delimiter, then Qual; for example, with delimiter '|', Id
     * "ABC" and Qual "ZZ" give "ABC|ZZ".
     */
    protected String formatAddress(Element senderOrReceiver) {
        if (senderOrReceiver == null) return String.valueOf(getDelimiter());

        Element address = getFirstChild(senderOrReceiver, "address");
        if (address == null) {
            throw new RuntimeException(getClass().getName() + ": null address");
        }
        String id = getAttributeValue(address, "Id");
        String qual = getAttributeValue(address, "Qual");
        return id + getDelimiter() + FixedLength.emptyIfNull(qual);
    }

    @Override
    protected void writeInterchangeHeader(InterchangeHeader interchangeHeader)
            throws IOException, SAXException {
        String sender = interchangeHeader.getSender();
        String receiver = interchangeHeader.getReceiver();
        String date = FixedLength.emptyIfNull(interchangeHeader.getDate());
        String time = FixedLength.emptyIfNull(interchangeHeader.getTime());
        Element interchangeElement = interchangeHeader.getElement();
        String version = getAttributeValue(interchangeElement, getXMLTags().getSyntaxVersion());
        String processingId = getAttributeValue(interchangeElement, getXMLTags().getProcessingId());
        String control = interchangeHeader.getControl();
        String messageType = getAttributeValue(interchangeElement, getXMLTags().getMessageType());
        String event = getAttributeValue(interchangeElement, getXMLTags().getEvent());
        String security = FixedLength.emptyIfNull(interchangeHeader.getSecurity());

        // The encoding characters follow the first delimiter with no separators between them, so
        // with '|', '^', '~', '\\' and '&' the segment begins "MSH|^~\&|". Date and time are
        // joined directly, and message type and event are split by the sub-delimiter, as in
        // "ADT^A01". The segment ends in a trailing delimiter, then the terminator written after
        // it.
        String msh = "MSH" +
                getDelimiter() +         //  Delimiters
                getSubDelimiter() +
                getRepetitionSeparatorAsChar() +
                getReleaseAsChar() +
                getSubSubDelimiter() +
                getDelimiter() +         //  Sender
                sender +
                getDelimiter() +         //  Receiver
                receiver +
                getDelimiter() +         //  Date and time
                date +
                time +
                getDelimiter() +         //  Security
                security +
                getDelimiter() +         //  Message type
                messageType +
                getSubDelimiter() +      //  Event
                event +
                getDelimiter() +         //  Control Id
                control +
                getDelimiter() +         //  Processing Id
                processingId +
                getDelimiter() +         //  Version Id
                version +
                getDelimiter();

        output.write(msh);
        writeTerminator();
    }

    /**
     * A negative stored value means unset: '~' is returned and also stored back, so later reads of
     * the repetition separator see the same character. Otherwise the int is cast to char, so 126
     * becomes '~'.
     */
    private char getRepetitionSeparatorAsChar() {
        int i = getRepetitionSeparator();
        if (i < 0) {
            char defaultValue = '~';
            setRepetitionSeparator(defaultValue);
            return defaultValue;
        } else
            return (char) i;
    }

    /**
     * A negative value means unset. The backslash default is stored back so later reads agree with what
     * was written.
     */
    private char getReleaseAsChar() {
        // The cast keeps only the low 16 bits, so a stored value above 65535 wraps to another
        // character.
        int i = getRelease();
        if (i < 0) {
            char defaultValue = '\\';
            setRelease(defaultValue);
            return defaultValue;
        } else
            return (char) i;
    }

    @Override
    protected void writeGroupHeader(GroupHeader groupHeader) throws IOException {
        // no group headers in HL7
    }

    @Override
    protected void writeTransactionHeader(TransactionHeader transactionHeader)
            throws IOException {
        // no transaction headers in HL7
    }

    @Override
    protected void writeTransactionTrailer(int segmentCount,
                                           String transactionControl) throws IOException {
        // no transaction trailers in HL7
    }

    @Override
    protected void writeGroupTrailer(int transactionCount, String groupControl)
            throws IOException {
        // no group trailers in HL7
    }

    @Override
    protected void writeInterchangeTrailer(int groupCount,
                                           String interchangeControl) throws IOException {
        // no interchange trailers in HL7
    }

    @Override
    protected void writeAcknowledgement(Element ackElement) throws IOException {
        // no acknowledgments in HL7
    }

}

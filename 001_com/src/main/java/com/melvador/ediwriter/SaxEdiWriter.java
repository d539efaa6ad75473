package com.melvador.ediwriter;

import com.melvador.ediwriter.settings.EdiSettings;
import com.melvador.ediwriter.segment.DataElement;
import com.melvador.ediwriter.segment.IndexedDataElement;
import com.melvador.ediwriter.segment.Segment;
import com.melvador.ediwriter.segment.SegmentGroup;
import com.melvador.edireader.EdiDefaults;
import com.melvador.edireader.EdiStandard;
import com.melvador.edireader.ReaderFactory;
import com.melvador.edireader.support.ElementIds;
import com.melvador.edireader.support.GroupHeader;
import com.melvador.edireader.support.InterchangeHeader;
import com.melvador.edireader.support.Strings;
import com.melvador.edireader.support.TransactionHeader;
import com.melvador.edireader.support.handler.EdiEventHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Receives EDI events and writes them as EDI text through a writer
 * configured from a built-in template for the selected standard.
 */
public final class SaxEdiWriter extends EdiEventHandler {
    
    private EdiStandard standard;

    private EdiSettings settings;

    private WriterBase ediWriter;

    private WriterBase templateWriter;

    private Writer output;

    private InterchangeHeader interchangeHeader;

    private int groupCount;

    private int messageCount;

    private int messageSegmentCount;

    private Segment segment;

    private int segmentIndex;

    private SegmentGroup elementList;

    private String controlNumber;

    private String groupControl;

    private String messageControl;

    private String text;

    private int sequence; // sequence number of repeating element within
                          // composite

    public SaxEdiWriter() {
        super(new EdiDefaults());
    }

    /**
     * This may be called before or after setStandard. Either way, the current writer receives the
     * output.
     */
    public final void setOutput(Writer output) {
        this.output = output;
        if (ediWriter != null)
            ediWriter.setWriter(output);
    }

    /**
     * Cause the EDI handler to write the specified standard (either ANSI
     * X12 or EDIFACT).
     * 
     * @param standard
     *            The EDI standard (either ANSI X12 or EDIFACT).
     */
    public final void setStandard(EdiStandard standard) {
        this.standard = standard;

        try {
            // The built-in template is parsed on every call. The unsupported-standard exception is
            // also caught below and rethrown wrapped as a template error.
            switch (standard) {
            case ANSI:
          		ediWriter = new AnsiWriter(ReaderFactory.createReader(new InputSource(
                  		new StringReader(
                  		"ISA*00*          *00*          *ZZ*111111111002   *ZZ*RHSSFH         *000827*1053*U*00401*000000007*0*T*:$"
                  		+ '\n' + "GS*MH*111111111002*RHSSFH*20000827*1053*7*X*004010SFH$" + '\n' + "ST*215*7700001$" + '\n'))));
                break;
            case EDIFACT:
                ediWriter = new EdifactWriter(ReaderFactory
                        .createReader(new InputSource(
                                new StringReader(
                                        "UNA:+.? '"
                                                + '\n'
                                                + "UNB+UNOA:3+0123456789012:14+1234567890128:14+080722:1404+08072214045381++SUPBELGINV04'"
                                                + '\n' + "UNH+1+INVOIC:E:98B:UN:EAN008'"
                                                + '\n' + "BGM+380+7778+9'" + '\n'))));
                break;
            default:
                throw new RuntimeException(
                        "Supported EDI standards: ANSI X12 and UN/EDIFACT");
            }

            // Segments are written through templateWriter. It is the same object as ediWriter.
            templateWriter = ediWriter;

            if (output != null)
                ediWriter.setWriter(output);

            EdiSettings tmp = ediWriter.getOptions();

            // The first call adopts the template's settings. Settings already held, from
            // setSettings or an earlier call, replace the new template's.
            if (settings == null)
                settings = tmp;
            else
                ediWriter.setOptions(settings);

        } catch (Exception e) {
            throw new RuntimeException(
                    "Internal error: cannot parse template for EDIWriter", e);
        }
    }

    /**
     * Sets the settings used by the writer.
     * 
     * @param settings
     *            The settings to apply
     */
    public final void setSettings(EdiSettings settings) {
        this.settings = settings;
        if (ediWriter != null)
            ediWriter.setOptions(settings);
    }

    /**
     * Starts an interchange and records its header values.
     *
     * @param attributes
     *            The attributes of the interchange
     */
    @Override
    public final void startInterchange(Attributes attributes) {
        String standardCode;
        // An explicit setStandard call wins over the attribute. An unrecognised code leaves the
        // standard unset.
        if (this.standard == null
                && Strings.isPresent(standardCode = attributes
                        .getValue(tags.standardAttribute()))) {
            EdiStandard mappedStandard = EdiStandard.fromString(standardCode);
            if (mappedStandard != null)
                setStandard(mappedStandard);
        }

        // Keep track of group count
        groupCount = 0;

        // Save interchange control number so it can be used in the
        // interchange trailer.
        controlNumber = attributes.getValue(tags.controlAttribute());

        // The header is kept until a group starts or the interchange header ends, then written
        // once.
        interchangeHeader = new InterchangeHeader();
        interchangeHeader.setControlNumber(controlNumber);

        interchangeHeader.setRecipientId(attributes.getValue(tags.recipientIdAttribute()));
        interchangeHeader.setApplicationRef(attributes.getValue(tags.applicationRefAttribute()));
        interchangeHeader.setPriorityCode(attributes.getValue(tags.priorityCodeAttribute()));
        interchangeHeader.setCommsAgreement(attributes.getValue(tags.commsAgreementAttribute()));
        interchangeHeader.setRecipientAddress(attributes.getValue(tags.recipientAddressAttribute()));
        interchangeHeader.setSender(attributes.getValue(tags.senderAttribute()));
        interchangeHeader.setRecipientReference(attributes.getValue(tags.recipientReferenceAttribute()));
        interchangeHeader.setApplicationReference(attributes.getValue(tags.applicationReferenceAttribute()));
        interchangeHeader.setPriority(attributes.getValue(tags.priorityAttribute()));
        interchangeHeader.setAcknowledgementRequest(attributes.getValue(tags.acknowledgementRequestAttribute()));
        interchangeHeader.setAgreementId(attributes.getValue(tags.agreementIdAttribute()));
        interchangeHeader.setTestFlag(attributes.getValue(tags.testFlagAttribute()));
        interchangeHeader.setSenderId(attributes.getValue(tags.senderIdAttribute()));
        interchangeHeader.setSenderIdCode(attributes.getValue(tags.senderIdCodeAttribute()));
        interchangeHeader.setAckRequest(attributes.getValue(tags.ackRequestAttribute()));
        interchangeHeader.setTestIndicator(attributes.getValue(tags.testIndicatorAttribute()));
    }

    @Override
    public final void senderAddress(String id, String typeName, String reference) {
        interchangeHeader.setFormattedSender(formatText(id, typeName, reference));
    }

    @Override
    public final void recipientAddress(String id, String typeName, String reference) {
        interchangeHeader.setFormattedRecipient(formatText(id, typeName, reference));
    }

    /**
     * Needs settings, from setStandard or setSettings, before any address event. EDIFACT gives
     * "type:id" plus ":reference" when present. ANSI gives id, element separator, type, and drops
     * the reference.
     */
    private String formatText(String id, String typeName, String reference) {
        String name;

        // EDIFACT formats with component separators, while ANSI X12 uses just
        // element separators.
        if (EdiStandard.EDIFACT == standard) {
            name = typeName + settings.getComponentSeparator() + id;
            if (Strings.isPresent(reference))
                name += settings.getComponentSeparator() + reference;
        } else
            name = id + settings.getElementSeparator() + typeName;

        return name;
    }

    /**
     * Writes the interchange trailer.
     */
    @Override
    public final void endInterchange() {
        try {
            // The group count is passed as the trailer's count.
            ediWriter.writeInterchangeTrailer(groupCount, controlNumber);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void startGroup(Attributes att) {
        // write out the pending interchange header before the group
        flushInterchangeHeader();

        // Counts groups for the interchange trailer. The message count restarts for each group.
        groupCount++;
        messageCount = 0; // start count over again

        GroupHeader groupHeader;

        // These attribute names are literal here rather than taken from tags.
        groupControl = att.getValue("Control");

        groupHeader = new GroupHeader();
        groupHeader.setControlNumber(groupControl);
        groupHeader.setGroupType(att.getValue("GroupType"));
        groupHeader.setApplicationSender(att.getValue("ApplSender"));
        groupHeader.setApplicationReceiver(att.getValue("ApplReceiver"));
        groupHeader.setDate(att.getValue("Date"));
        groupHeader.setTime(att.getValue("Time"));
        groupHeader.setStandardCode(att.getValue("StandardCode"));
        groupHeader.setStandardVersion(att.getValue("StandardVersion"));

        try {
            ediWriter.writeGroupHeader(groupHeader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void endGroup() {
        try {
            ediWriter.writeGroupTrailer(messageCount, groupControl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void endInterchangeHeader() {
        // write out the pending interchange header
        flushInterchangeHeader();
    }

    @Override
    public final void startTransaction(Attributes att) {
        messageControl = att.getValue("Control");
        String messageType = att.getValue("DocType");
        String version = att.getValue("Version");

        // The segment count restarts for each message. The UNT count adds the header and trailer
        // to it.
        messageCount++;        // used to create trailer segment
        messageSegmentCount = 0;
        
        try {
            TransactionHeader transactionHeader;
            transactionHeader = new TransactionHeader(att);
            transactionHeader.setDocumentType(messageType);
            transactionHeader.setControlNumber(messageControl);
            if (Strings.isPresent(version)) {
                // only override default if specified
                transactionHeader.setVersion(version);
            }

            ediWriter.writeTransactionHeader(transactionHeader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void endTransaction() {
        try {
            ediWriter.writeTransactionTrailer(messageSegmentCount, messageControl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void startLoop(Attributes att) {
        // A loop start is handled as a segment, so it counts toward the message segment count.
        startSegment(att);
    }

    @Override
    public final void startSegment(Attributes att) {
    	messageSegmentCount++;
        segment = new Segment(att.getValue("Id"));
    }

    @Override
    public final void endSegment() {
        try {
            segment.write(templateWriter);
            segment = null;
        } catch (IOException e) {
            throw new RuntimeException("Unable to write segment. ", e);
        }
    }

    @Override
    public final void startDataElement(Attributes att) {
        segmentIndex = ElementIds.toIndex(att.getValue("Id"));
    }

    @Override
    public final void endDataElement(String placeholderId) {
        // The value is whatever the last characters() or setText delivered. When subelements are
        // pending, this element's own text is ignored and the group is added instead.
        DataElement element = new DataElement(text, true);

        if (elementList == null)
            segment.addElement(element, segmentIndex);
        else {
            segment.addGroup(elementList, segmentIndex);
            elementList = null;
        }
    }

    @Override
    public final void startSubElement(Attributes att) {
        // The first subelement of an element starts a new group. endDataElement hands the group
        // over and clears it.
        if (elementList == null)
            elementList = new SegmentGroup();

        int seq;
        // Sequence must be an integer, or parseInt throws NumberFormatException.
        seq = Integer.parseInt(att.getValue("Sequence"));
        sequence = seq;
    }

    @Override
    public final void endSubElement(String placeholderId) {
        elementList.addChild(new IndexedDataElement(text, sequence, true));
    }

    @Override
    public final void characters(char[] buf, int offset, int len) {
        // Each call replaces the previous text rather than appending to it.
        text = String.valueOf(buf, offset, len);
    }

    /**
     * Set the current character data buffer.
     * 
     * @param data
     *            The element value
     */
    public final void setText(String data) {
        this.text = data;
    }

    /**
     * Clearing the header makes this run at most once per interchange, even though both startGroup
     * and endInterchangeHeader call it. The header is cleared even if writing fails.
     */
    private void flushInterchangeHeader() {
        if (interchangeHeader != null) {
            try {
                ediWriter.writeInterchangeHeader(interchangeHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }
            interchangeHeader = null;
        }
    }
}

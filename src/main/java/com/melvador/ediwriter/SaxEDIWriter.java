package com.melvador.ediwriter;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.util.FixedLength;
import com.melvador.edireader.util.GroupHeader;
import com.melvador.edireader.util.InterchangeHeader;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.TransactionHeader;
import com.melvador.edireader.util.sax.EDIReaderSAXAdapter;
import com.melvador.ediwriter.envelope.EnvelopeSpecification;
import com.melvador.ediwriter.util.CompositeElement;
import com.melvador.ediwriter.util.Segment;
import com.melvador.ediwriter.util.SegmentElement;
import com.melvador.ediwriter.util.SimpleElement;
import com.melvador.ediwriter.util.SubElement;
import com.melvador.ediwriter.util.WritingContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SaxEDIWriter is a SAX handler that writes EDI, given a SAX event stream
 * describing an EDI interchange with its groups, transaction sets, segments
 * and elements. Control values present in the event attributes are carried
 * into the EDI output.
 */
public class SaxEDIWriter extends EDIReaderSAXAdapter {

    /**
     * A template used by the EDIWriter for its own purpose. The user of EDIWriter
     * does not need to do anything with the template.
     */
    public static final String TEMPLATE =

            "ISA*00*          *00*          *ZZ*111111111002   *ZZ*RHSSFH         *000827*1053*U*00401*000000007*0*T*>$\n" +
            "GS*MH*111111111002*RHSSFH*20000827*1053*7*X*004010SFH$\n" +
            "ST*215*7700001$\n";

    /**
     * The template for EDIFACT output, used from the first interchange whose Standard is EDIFACT.
     */
    public static final String EDIFACT_TEMPLATE =
            "UNA:+.? '\n" +
            "UNB+UNOA:3+0123456789012:14+1234567890128:14+080722:1404+08072214045381'\n" +
            "UNH+1+INVOIC:E:98B:UN:EAN008'\n";

    private EnvelopeSpecification envelopeSpecification;
    private InterchangeHeader interchangeHeader;
    private Segment currentSegment;
    private int currentElementSequence, currentSubElementSequence;
    private String currentData;
    private CompositeElement currentCompositeElement;
    private String interchangeControl, groupControl, transactionControl;
    private int groupWithinInterchangeCount, transactionWithinGroupCount, segmentWithinTransactionCount;

    private EDIWriter ediWriter;
    private final EDIWriter x12Writer;
    private WritingContext context;

    public SaxEDIWriter() {
        super(new DefaultXMLTags());
        try {

            // The fixed ANSI template is parsed once so that AnsiWriter starts with a default
            // envelope specification, including delimiters. Failure here is an internal error, so
            // it is rethrown unchecked.
            final EDIReader ediReader = EDIReaderFactory.createEDIReader(new InputSource(new StringReader(TEMPLATE)));
            ediWriter = new AnsiWriter(ediReader);
            x12Writer = ediWriter;
            envelopeSpecification = ediWriter.getEnvelopeSpecification();
            // The writer doubles as the WritingContext that segments write themselves through.
            context = ediWriter;
        } catch (Exception e) {
            throw new RuntimeException("Internal error: cannot parse template for EDIWriter", e);
        }
    }

    public void setOutputEdiWriter(Writer outputEdiWriter) {
        // Headers are written during event handling, so the output writer must be set before
        // parsing starts.
        ediWriter.setOutputWriter(outputEdiWriter);
    }

    /**
     * Returns a reference to the original (default) or most recently set EnvelopeSpecification.
     */
    public EnvelopeSpecification getEnvelopeSpecification() {
        return envelopeSpecification;
    }

    /**
     * Sets an EnvelopeSpecification to be use in writing EDI.
     */
    public void setEnvelopeSpecification(EnvelopeSpecification envelopeSpecification) {
        this.envelopeSpecification = envelopeSpecification;
        // The specification is pushed to the writer as well, keeping delimiters used here and in
        // the writer the same.
        ediWriter.setEnvelopeSpecification(envelopeSpecification);
    }

    @Override
    protected void beginInterchange(int charCount, int segmentCharCount, Attributes attributes) {
        // EDIFACT is written from the EDIFACT template, any other standard by the X12 writer.
        final boolean edifact = "EDIFACT".equals(attributes.getValue(xmlTags.getStandard()));
        if (edifact && !(ediWriter instanceof EdifactWriter))
            useEdifactTemplate();
        else if (!edifact && ediWriter != x12Writer)
            use(x12Writer);
        final String repetitionSeparator = attributes.getValue(xmlTags.getRepetitionSeparator());
        if (FixedLength.isPresent(repetitionSeparator))
            envelopeSpecification.setRepetitionSeparator(repetitionSeparator.charAt(0));
        groupWithinInterchangeCount = 0;
        transactionWithinGroupCount = 0;
        // Kept in a field because the interchange trailer repeats this control number.
        interchangeControl = attributes.getValue(xmlTags.getControl());
        interchangeHeader = new InterchangeHeader();
        interchangeHeader.setControl(interchangeControl);
        interchangeHeader.setAuthorizationQualifier(attributes.getValue(xmlTags.getAuthorizationQual()));
        interchangeHeader.setAuthorization(attributes.getValue(xmlTags.getAuthorization()));
        interchangeHeader.setSecurityQualifier(attributes.getValue(xmlTags.getSecurityQual()));
        interchangeHeader.setSecurity(attributes.getValue(xmlTags.getSecurity()));
        interchangeHeader.setDate(attributes.getValue(xmlTags.getDate()));
        interchangeHeader.setTime(attributes.getValue(xmlTags.getTime()));
        interchangeHeader.setRecipientReference(attributes.getValue(xmlTags.getRecipientReference()));
        interchangeHeader.setApplicationReference(attributes.getValue(xmlTags.getApplicationReference()));
        interchangeHeader.setProcessingPriorityCode(attributes.getValue(xmlTags.getProcessingPriority()));
        interchangeHeader.setAcknowledgementRequest(attributes.getValue(xmlTags.getAcknowledgementRequest()));
        interchangeHeader.setInterchangeAgreementIdentifier(attributes.getValue(xmlTags.getInterchangeAgreementIdentifier()));
        interchangeHeader.setTestIndicator(attributes.getValue(xmlTags.getTestIndicator()));
        interchangeHeader.setStandardsId(attributes.getValue(xmlTags.getStandardsId()));
        interchangeHeader.setVersionId(attributes.getValue(xmlTags.getVersion()));
        interchangeHeader.setSyntaxIdentifier(attributes.getValue(xmlTags.getSyntaxIdentifier()));
        interchangeHeader.setSyntaxVersionNumber(attributes.getValue(xmlTags.getSyntaxVersion()));
    }

    @Override
    protected void senderAddress(String qualifier, String id, String extra) {
        // Sender and qualifier are joined with the current envelope delimiter into one value. The
        // envelope specification must be set before the interchange is parsed.
        interchangeHeader.setSender(formatAddress(qualifier, id, extra));
    }

    @Override
    protected void receiverAddress(String qualifier, String id, String extra) {
        interchangeHeader.setReceiver(formatAddress(qualifier, id, extra));
    }

    @Override
    protected void endInterchange(int charCount, int segmentCharCount) {
        try {
            // A failed write here is rethrown unchecked and aborts the SAX parse, like
            // segment writes in endSegment.
            writePendingInterchangeHeader();
            if (groupWithinInterchangeCount == 0 && ediWriter instanceof EdifactWriter)
                ediWriter.writeGroupTrailer(transactionWithinGroupCount, null);
            ediWriter.writeInterchangeTrailer(groupWithinInterchangeCount, interchangeControl);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write interchange trailer. ", e);
        }
    }

    @Override
    protected void beginExplicitGroup(int charCount, int segmentCharCount, Attributes attributes) {
        // The interchange header is deferred until the first explicit group, because the sender
        // and receiver arrive after beginInterchange. It is nulled so later groups in the same
        // interchange don't write it again.
        if (interchangeHeader != null) {
            try {
                ediWriter.writeInterchangeHeader(interchangeHeader);
            } catch (Exception e) {
                throw new RuntimeException("Unable to write interchange header. ", e);
            }
            interchangeHeader = null;
        }
        // Each counter feeds the trailer one level up. Groups are counted for the interchange
        // trailer, transactions for the group trailer, and segments for the transaction trailer.
        groupWithinInterchangeCount++;
        transactionWithinGroupCount = 0;
        groupControl = attributes.getValue("Control");
        GroupHeader groupHeader = new GroupHeader();
        groupHeader.setControl(groupControl);
        groupHeader.setType(attributes.getValue("GroupType"));
        groupHeader.setSender(attributes.getValue("ApplSender"));
        groupHeader.setReceiver(attributes.getValue("ApplReceiver"));
        groupHeader.setDate(attributes.getValue("Date"));
        groupHeader.setTime(attributes.getValue("Time"));
        groupHeader.setStandardCode(attributes.getValue("StandardCode"));
        groupHeader.setStandardVersion(attributes.getValue("StandardVersion"));
        try {
            ediWriter.writeGroupHeader(groupHeader);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write group header. ", e);
        }
    }

    @Override
    protected void endExplicitGroup(int charCount, int segmentCharCount) {
        try {
            ediWriter.writeGroupTrailer(transactionWithinGroupCount, groupControl);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write group trailer. ", e);
        }
    }

    @Override
    protected void beginDocument(int charCount, int segmentCharCount, Attributes attributes) {
        transactionControl = attributes.getValue("Control");
        String docType = attributes.getValue("DocType");
        transactionWithinGroupCount++;
        // Only segments reported through beginFirstSegment and beginAnotherSegment are counted
        // here. ST and SE are not.
        segmentWithinTransactionCount = 0;
        try {
            writePendingInterchangeHeader();

            // assemble into a transaction header
            TransactionHeader transactionHeader = new TransactionHeader();
            for (int i = 0; i < attributes.getLength(); i++)
                transactionHeader.setAttributeValue(attributes.getQName(i), attributes.getValue(i));
            transactionHeader.setType(docType);
            transactionHeader.setControl(transactionControl);

            ediWriter.writeTransactionHeader(transactionHeader);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write transaction header. ", e);
        }
    }

    @Override
    protected void endDocument(int charCount, int segmentCharCount) {
        try {
            ediWriter.writeTransactionTrailer(segmentWithinTransactionCount, transactionControl);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write transaction trailer. ", e);
        }
    }

    @Override
    protected void beginFirstSegment(Attributes atts) {
        // The first segment is handled like any other so that it is counted too.
        beginAnotherSegment(atts);
    }

    @Override
    protected void beginAnotherSegment(Attributes atts) {
        segmentWithinTransactionCount++;
        String segmentType = atts.getValue("Id");
        currentSegment = new Segment(segmentType);
    }

    @Override
    protected void endSegment(int charCount, int segmentCharCount) {
        try {
            currentSegment.write(context);
            currentSegment = null;
        } catch (IOException e) {
            // A failed segment write is rethrown unchecked, which aborts the SAX parse.
            throw new RuntimeException("Unable to write segment. ", e);
        }
    }

    @Override
    protected void beginSegmentElement(Attributes atts) {
        String elementId = atts.getValue("Id");
        // The element position is taken from the Id attribute by NameConverter; the Id must be
        // present.
        currentElementSequence = NameConverter.valueOf2TrailingDigits(elementId);
        currentData = "";
    }

    @Override
    protected void endSegmentElement(String elementString) {
        // A SimpleElement is built from currentData even when a composite is pending. In that case
        // the composite is added instead, at the element's position, and cleared so the next element
        // starts fresh.
        SegmentElement segmentElement = new SimpleElement(currentData, true);
        if (currentCompositeElement == null)
            currentSegment.add(segmentElement, currentElementSequence);
        else {
            currentSegment.add(currentCompositeElement, currentElementSequence);
            currentCompositeElement = null;
        }
    }

    @Override
    protected void beginSegmentSubElement(Attributes atts) {
        // The first sub-element of an element opens a new composite. Following sub-elements append
        // to it until endSegmentElement consumes it.
        if (currentCompositeElement == null)
            currentCompositeElement = new CompositeElement();
        String sequence = atts.getValue("Sequence");
        // The Sequence attribute must be present and numeric. Otherwise parseInt throws and event
        // handling stops.
        currentSubElementSequence = Integer.parseInt(sequence);
        currentData = "";
    }

    @Override
    protected void endSegmentSubElement(String elementString) {
        currentCompositeElement.add(new SubElement(currentData, currentSubElementSequence, true));
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text may arrive in several calls; each is appended to that of the current (sub-)element.
        currentData += String.valueOf(ch, start, length);
    }

    /**
     * Writes EDIFACT from here on, with a writer made from the EDIFACT template that keeps the
     * output writer.
     */
    private void useEdifactTemplate() {
        try {
            use(EDIWriterFactory.createEDIWriter(new InputSource(new StringReader(EDIFACT_TEMPLATE))));
        } catch (Exception e) {
            throw new RuntimeException("Internal error: cannot parse template for EDIWriter", e);
        }
    }

    /**
     * Writes with the given writer from here on, keeping the output writer.
     */
    private void use(EDIWriter writer) {
        writer.setOutputWriter(ediWriter.getOutputWriter());
        ediWriter = writer;
        envelopeSpecification = ediWriter.getEnvelopeSpecification();
        context = ediWriter;
    }

    /**
     * X12 gives qualifier and id joined by the delimiter, filling ISA05 and ISA06. EDIFACT gives
     * the id, then qualifier and extra as sub-elements, as EdifactWriter formats an address.
     */
    private String formatAddress(String qualifier, String id, String extra) {
        if (!(ediWriter instanceof EdifactWriter))
            return qualifier + envelopeSpecification.getDelimiter() + id;
        String formattedAddress = id;
        if (FixedLength.isPresent(qualifier)) {
            formattedAddress += envelopeSpecification.getSubDelimiter() + qualifier;
            if (FixedLength.isPresent(extra))
                formattedAddress += envelopeSpecification.getSubDelimiter() + extra;
        } else if (FixedLength.isPresent(extra)) {
            formattedAddress += "" + envelopeSpecification.getSubDelimiter() + envelopeSpecification.getSubDelimiter() + extra;
        }
        return formattedAddress;
    }

    /**
     * Without an explicit group (EDIFACT without UNG), the interchange header is still pending at
     * the first transaction or the interchange end, and is written then. An EdifactWriter is told
     * the group is implicit, so that UNZ counts messages.
     */
    private void writePendingInterchangeHeader() throws IOException {
        if (interchangeHeader == null)
            return;
        try {
            ediWriter.writeInterchangeHeader(interchangeHeader);
        } catch (SAXException e) {
            throw new RuntimeException("Unable to write interchange header. ", e);
        }
        interchangeHeader = null;
        if (ediWriter instanceof EdifactWriter)
            ediWriter.writeGroupHeader(new GroupHeader());
    }

}

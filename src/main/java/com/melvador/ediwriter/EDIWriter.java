/*
 * Turns a DOM tree of interchanges, groups, transactions and segments into EDI text on a Writer.
 * write walks each interchange element and calls the abstract header and trailer hooks around each
 * group and transaction, passing counts it gathers along the way. writeSegments recurses through
 * loops and counts the segments it writes. Delimiters, terminator and release values all live in
 * one EnvelopeSpecification behind the WritingContext getters. They are filled either from a
 * template EDIReader in the protected constructor or through the setters, and must be in place
 * before write runs.
 */
package com.melvador.ediwriter;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.XMLTags;
import com.melvador.edireader.option.Option;
import com.melvador.edireader.option.Options;
import com.melvador.edireader.option.SupportsOptions;
import com.melvador.edireader.tokenizer.Tokenizer;
import com.melvador.edireader.util.GroupHeader;
import com.melvador.edireader.util.InterchangeHeader;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.TransactionHeader;
import com.melvador.edireader.util.dom.ChildElements;
import com.melvador.ediwriter.callback.SegmentCallback;
import com.melvador.ediwriter.envelope.EnvelopeSpecification;
import com.melvador.ediwriter.envelope.EnvelopeSpecificationImpl;
import com.melvador.ediwriter.util.BuildFromDom;
import com.melvador.ediwriter.util.CompositeElement;
import com.melvador.ediwriter.util.Segment;
import com.melvador.ediwriter.util.SegmentElement;
import com.melvador.ediwriter.util.SimpleElement;
import com.melvador.ediwriter.util.SubElement;
import com.melvador.ediwriter.util.WritingContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * <p>
 * Generates EDI output from a DOM representation
 * that is usually created as a result of a parse by EDIReader.
 * Subclasses provide the envelope segments of a particular EDI standard.
 * </p>
 *
 * @see EDIReader
 */

public abstract class EDIWriter implements WritingContext, SupportsOptions {
    /**
     * Set only by the protected constructor; useTemplate reads its delimiters and installs the
     * subclass content handler on it.
     */
    private EDIReader templateReader;
    /**
     * Tokenizer from the template reader, given the same delimiters as the envelope specification
     * by useTemplate.
     */
    protected Tokenizer templateTokenizer;

    /**
     * Target of writeTerminator and getOutputWriter; write replaces it with its argument.
     */
    protected Writer output;
    private Document document;
    /**
     * Single store for every delimiter, release, decimal and terminator value; the getters and
     * setters below all delegate to it.
     */
    private EnvelopeSpecification envelopeSpecification = new EnvelopeSpecificationImpl();

    /**
     * Null until getXMLTags supplies the default tag set.
     */
    protected XMLTags xmlTags;

    /**
     * Reset to zero for each interchange, incremented per group element, then handed to
     * writeInterchangeTrailer.
     */
    private int groupCount;
    /**
     * write never changes this; it is read and set only through the accessors below.
     */
    protected int documentCount;
    /**
     * May be null; exposed to segment writing through getSegmentCallback.
     */
    protected SegmentCallback segmentCallback;
    /**
     * Stays null until an option is selected; isOptionSelected treats null as nothing selected.
     */
    protected Options options;

    /**
     * templateReader must be stored before useTemplate reads it, and delimiters must be copied
     * before the subclass fills the envelope from the template. The document stays null here, so
     * setDocument must be called before write.
     */
    protected EDIWriter(EDIReader templateParser) throws SAXException, IOException {
        this.templateReader = templateParser;
        this.templateTokenizer = useTemplate();
        populateEnvelopeSpecificationUsingTemplate();
    }

    /**
     * Without a template, delimiters keep the EnvelopeSpecificationImpl defaults unless the
     * setters change them.
     */
    public EDIWriter(Document document) {
        this.document = document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Each separator is copied from the reader into the envelope specification and then pushed
     * back to the tokenizer, so reader, tokenizer and writer agree. The decimal mark and
     * terminator suffix go only to the envelope.
     */
    Tokenizer useTemplate() throws SAXException {
        Tokenizer template = templateReader.getTokenizer();

        setDelimiter(templateReader.getDelimiter());
        template.setDelimiter(getDelimiter());

        setSubDelimiter(templateReader.getSubDelimiter());
        template.setSubDelimiter(getSubDelimiter());

        setSubSubDelimiter(templateReader.getSubSubDelimiter());
        template.setSubSubDelimiter(getSubSubDelimiter());

        setDecimal(templateReader.getDecimalMark());

        setTerminator(templateReader.getTerminator());
        template.setTerminator(getTerminator());

        // Checked after the terminator has been pushed to the tokenizer, so a mismatch means the
        // tokenizer did not take the value.
        if (templateReader.getTerminator() != template.getTerminator())
            throw new EDISyntaxException(
                    "EDIReader and Tokenizer disagree on segment terminator. "
                            + templateReader.getTerminator()
                            + " vs. "
                            + (template.getTerminator())
            );

        setTerminatorSuffix(templateReader.getTerminatorSuffix());

        setRepetitionSeparator(templateReader.getRepetitionSeparator());
        template.setRepetitionSeparator(getRepetitionSeparator());

        setRelease(templateReader.getRelease());
        template.setRelease(getRelease());

        // Later parses of the template reader feed the subclass handler, which
        // populateEnvelopeSpecificationUsingTemplate can rely on.
        templateReader.setContentHandler(getTemplateHandler());

        return template;
    }

    /**
     * Write the EDI represented in the Document object associated with
     * this EDIWriter to the argument Writer.
     *
     * @param output character destination
     * @return true if the write was successful
     */
    public boolean write(Writer output) throws IOException, SAXException {
        // Stored in the field so writeTerminator and subclass hooks write to the same stream.
        this.output = output;
        Element application = document.getDocumentElement();

        // Interchanges are the direct children of the document element with the interchange tag,
        // taken in document order.
        for (Element interchange : new ChildElements(application, getXMLTags().getInterchangeTag())) {
            // getFirstChild returns null when the sender or receiver element is absent, and
            // formatAddress then receives null.
            String sender = formatAddress(getFirstChild(interchange, getXMLTags().getSenderTag()));
            String receiver = formatAddress(getFirstChild(interchange, getXMLTags().getReceiverTag()));
            InterchangeHeader interchangeHeader = BuildFromDom.interchangeHeader(interchange, sender, receiver);
            // Only a one-character attribute changes the separator; a missing or longer value
            // keeps the current one, and any change carries over to later interchanges.
            String repetitionSeparator = getAttributeValue(interchange, getXMLTags().getRepetitionSeparator());
            if (repetitionSeparator != null && repetitionSeparator.length() == 1)
                setRepetitionSeparator(repetitionSeparator.charAt(0));
            writeInterchangeHeader(interchangeHeader);
            String interchangeControl = interchangeHeader.getControl();

            groupCount = 0;
            // Every child element is visited, but only group and acknowledgement tags produce
            // output; other children are skipped.
            for (Element element : new ChildElements(interchange)) {
                String elementTag = element.getNodeName();

                if (getXMLTags().getGroupTag().equals(elementTag)) {
                    groupCount++;
                    GroupHeader group = BuildFromDom.groupHeader(element);
                    writeGroupHeader(group);
                    // Counts the transactions in this group for writeGroupTrailer.
                    int transactionCount = 0;

                    // For each transaction
                    for (Element transaction : new ChildElements(element, getXMLTags().getDocumentTag())) {
                        transactionCount++;

                        // The attribute values overwrite the type and control in the header built
                        // by BuildFromDom, even when an attribute is missing and the value is
                        // null.
                        String transactionControl = getAttributeValue(transaction, getXMLTags().getControl());
                        String transactionType = getAttributeValue(transaction, getXMLTags().getDocumentType());

                        TransactionHeader transactionHeader = BuildFromDom.transactionHeader(transaction);
                        transactionHeader.setType(transactionType);
                        transactionHeader.setControl(transactionControl);

                        writeTransactionHeader(transactionHeader);
                        // Counts only the segments writeSegments reports; the transaction header
                        // and trailer are not added here.
                        int segmentCount = writeSegments(transaction);
                        writeTransactionTrailer(segmentCount, transactionControl);
                    }

                    writeGroupTrailer(transactionCount, group.getControl());
                } else if (getXMLTags().getAcknowledgementTag().equals(elementTag)) {
                    writeAcknowledgement(element);
                }
            }

            writeInterchangeTrailer(groupCount, interchangeControl);
        }
        // Flushed once after all interchanges; the method returns true whenever it finishes, and
        // failures surface as exceptions.
        output.flush();
        return true;
    }

    protected abstract String formatAddress(Element address);

    protected abstract void writeInterchangeHeader(InterchangeHeader header) throws IOException, SAXException;

    protected abstract void writeInterchangeTrailer(int groupCount, String interchangeControl) throws IOException;

    /**
     * Standards that allow acknowledgements inside an interchange override this; the default
     * rejects them.
     */
    protected void writeAcknowledgement(Element acknowledgement) throws IOException {
        throw new RuntimeException("Interchange-level acknowledgements not supported for this EDI standard");
    }

    protected abstract void writeGroupHeader(GroupHeader header) throws IOException;

    protected abstract void writeGroupTrailer(int transactionCount, String groupControl) throws IOException;

    protected abstract void writeTransactionHeader(TransactionHeader header) throws IOException;

    protected abstract void writeTransactionTrailer(int segmentCount, String transactionControl) throws IOException;

    protected abstract ContentHandler getTemplateHandler();

    protected abstract void populateEnvelopeSpecificationUsingTemplate() throws SAXException, IOException;

    /**
     * char plus String is string concatenation, so a terminator '~' with suffix "\n" writes "~\n".
     */
    protected void writeTerminator() throws IOException {
        output.write(getTerminator() + getTerminatorSuffix());
    }

    /**
     * Segments, loops and packages are handled; other children are ignored. For example, a
     * segment, then a loop of two segments, then another segment gives 4, provided every
     * writeSegment returns true.
     */
    protected int writeSegments(Element domSegments) throws IOException {
        int segmentCount = 0;
        for (Element listItem : new ChildElements(domSegments)) {
            String nodeName = listItem.getTagName();
            if (getXMLTags().getSegTag().equals(nodeName)) {
                if (writeSegment(listItem))
                    segmentCount++;
            } else if (getXMLTags().getLoopTag().equals(nodeName)) {
                segmentCount += writeSegmentsInLoop(listItem);
            } else if (getXMLTags().getPackageTag().equals(nodeName)) {
                segmentCount += writePackage(getText(listItem));
            }
        }
        return segmentCount;
    }

    /**
     * Hook for subclasses; the default just recurses, so loop contents are counted like top-level
     * segments.
     */
    protected int writeSegmentsInLoop(Element loopElement) throws IOException {
        return writeSegments(loopElement);
    }

    /**
     * Default writes nothing and adds zero to the segment count.
     */
    protected int writePackage(String encodedText) throws IOException {
        return 0;
    }

    /**
     * Write to our stream in the EDI format the segment described by
     * the attributes and contents of segElement.
     *
     * @param segElement DOM nodes representing a segment
     * @return true if a segment outputted
     * @throws IOException if anything goes wrong with our stream
     */
    protected boolean writeSegment(Element segElement) throws IOException {
        // A segment without an id is a hard error, not skipped like element children without one.
        String segmentId = getAttributeValue(segElement, getXMLTags().getIdAttribute());
        if (segmentId == null)
            throw new RuntimeException("EDIWriter input error: <segment> without Id attribute");

        Segment segment = new Segment(segmentId);

        // Each child's position is taken from its id attribute; children are added to the segment
        // with that position rather than in DOM order.
        for (Element ele : new ChildElements(segElement)) {
            String id = getAttributeValue(ele, getXMLTags().getIdAttribute());
            if (id == null)       // not an element with data
                continue;
            // When this conversion returns -1, the segment id prefix is stripped and the rest
            // parsed; id "BEG5" in segment "BEG" gives 5, while a non-numeric rest skips the
            // child.
            int sequence = NameConverter.valueOf2TrailingDigits(id);
            if (sequence == -1) { // try another approach
                if (id.startsWith(segmentId))
                    id = id.substring(segmentId.length());
                try {
                    sequence = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            SegmentElement element = null;
            String composite = getAttributeValue(ele, getXMLTags().getCompositeIndicator());
            // Either the composite indicator attribute or a tag literally named composite selects
            // composite handling.
            if ("yes".equals(composite) || "composite".equals(ele.getTagName())) {
                element = buildComposite(ele);
            } else {
                element = buildNonComposite(ele);
            }

            segment.add(element, sequence);
        }
        // Segment.write decides whether anything is emitted, and its result drives the caller's
        // segment count.
        return segment.write(this);
    }

    /**
     * Trimming is on unless ELEMENT_TRIM_SUPPRESSION is selected.
     */
    private SegmentElement buildNonComposite(Element ele) {
        String text = getText(ele);
        return new SimpleElement(text, !isOptionSelected(Option.ELEMENT_TRIM_SUPPRESSION));
    }

    private SegmentElement buildComposite(Element compositeElement) {
        CompositeElement composite = new CompositeElement();
        // A subelement without a sequence attribute, or with a non-numeric one, reuses the
        // previous number, starting from 0; attributes "1", missing, "3" give 1, 1, 3.
        int sequenceNumber = 0;
        for (Element subelement : new ChildElements(compositeElement)) {
            String sequenceString = getAttributeValue(subelement, getXMLTags().getSubElementSequence());
            if (sequenceString != null) {
                try {
                    sequenceNumber = Integer.parseInt(sequenceString);
                } catch (NumberFormatException e) {
                    // keep the previous sequence number
                }
            }
            String text = getText(subelement);
            composite.add(new SubElement(text, sequenceNumber, !isOptionSelected(Option.ELEMENT_TRIM_SUPPRESSION)));
        }
        return composite;
    }

    public EnvelopeSpecification getEnvelopeSpecification() {
        return envelopeSpecification;
    }

    /**
     * Replacing the specification drops every delimiter set earlier, including those copied from a
     * template.
     */
    public void setEnvelopeSpecification(EnvelopeSpecification envelopeSpecification) {
        this.envelopeSpecification = envelopeSpecification;
    }

    @Override
    public char getDelimiter() {
        return envelopeSpecification.getDelimiter();
    }

    /**
     * The first delimiter is always the same as the element delimiter here.
     */
    @Override
    public char getFirstDelimiter() {
        return getDelimiter();
    }

    protected void setDelimiter(char value) {
        envelopeSpecification.setDelimiter(value);
    }

    @Override
    public char getSubDelimiter() {
        return envelopeSpecification.getSubDelimiter();
    }

    protected void setSubDelimiter(char value) {
        envelopeSpecification.setSubDelimiter(value);
    }

    protected char getSubSubDelimiter() {
        return envelopeSpecification.getSubSubDelimiter();
    }

    protected void setSubSubDelimiter(char value) {
        envelopeSpecification.setSubSubDelimiter(value);
    }

    protected int getRelease() {
        return envelopeSpecification.getRelease();
    }

    protected void setRelease(int value) {
        envelopeSpecification.setRelease(value);
    }

    protected char getDecimal() {
        return envelopeSpecification.getDecimal();
    }

    protected void setDecimal(char value) {
        envelopeSpecification.setDecimal(value);
    }

    @Override
    public int getRepetitionSeparator() {
        return envelopeSpecification.getRepetitionSeparator();
    }

    protected void setRepetitionSeparator(int value) {
        envelopeSpecification.setRepetitionSeparator(value);
    }

    @Override
    public char getTerminator() {
        return envelopeSpecification.getTerminator();
    }

    public void setTerminator(char value) {
        envelopeSpecification.setTerminator(value);
    }

    @Override
    public String getTerminatorSuffix() {
        return envelopeSpecification.getTerminatorSuffix();
    }

    public void setTerminatorSuffix(String value) {
        envelopeSpecification.setTerminatorSuffix(value);
    }

    protected int getGroupCount() {
        return groupCount;
    }

    protected void setGroupCount(int i) {
        groupCount = i;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int i) {
        documentCount = i;
    }

    /**
     * No escaping by default; subclasses for standards with a release character can override.
     */
    @Override
    public String applyEscaping(String value) {
        return value;
    }

    /**
     * Lazy default, so a subclass may assign xmlTags beforehand to use its own tag names.
     */
    public XMLTags getXMLTags() {
        if (xmlTags == null)
            xmlTags = DefaultXMLTags.getInstance();
        return xmlTags;
    }

    @Override
    public Writer getOutputWriter() {
        return output;
    }

    public void setOutputWriter(Writer output) {
        this.output = output;
    }

    /**
     * Searches only direct children and returns the first element whose node name matches, or null
     * when there is none.
     */
    public static Element getFirstChild(Element parent, String findName) {
        NodeList childNodes = parent.getChildNodes();
        Element result = null;
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (Node.ELEMENT_NODE == child.getNodeType() && child.getNodeName().equals(findName)) {
                result = (Element) child;
                break;
            }
        }
        return result;
    }

    /**
     * Joins only direct TEXT_NODE children, so CDATA sections and text inside nested elements are
     * left out; returns an empty string when there is no text.
     */
    private static String getText(Element ele) {
        NodeList childNodes = ele.getChildNodes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (Node.TEXT_NODE == child.getNodeType()) {
                sb.append(child.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * Copies the attributes into a new list in NamedNodeMap order.
     */
    public static List<Attr> getAttributes(Element ele) {
        NamedNodeMap nnm = ele.getAttributes();
        List<Attr> result = new ArrayList<Attr>();
        for (int i = 0; i < nnm.getLength(); i++) {
            result.add((Attr) nnm.item(i));
        }
        return result;
    }

    /**
     * Returns null for a missing attribute, which callers use to tell absence from an empty value.
     */
    public static String getAttributeValue(Element ele, String attributeName) {
        Attr att = ele.getAttributeNode(attributeName);
        if (att == null)
            return null;
        return att.getNodeValue();
    }

    @Override
    public SegmentCallback getSegmentCallback() {
        return segmentCallback;
    }

    public void setSegmentCallback(SegmentCallback callBack) {
        segmentCallback = callBack;
    }

    /**
     * False whenever no option has ever been selected.
     */
    @Override
    public boolean isOptionSelected(Option option) {
        return (options != null) && options.isSelected(option);
    }

    @Override
    public void selectOption(Option option) {
        if (options == null)
            options = new Options();
        options.select(option);
    }

    /**
     * Even deselecting creates the Options object, so options is non-null after any call.
     */
    @Override
    public void selectOption(Option option, boolean selected) {
        if (options == null)
            options = new Options();
        if (selected)
            options.select(option);
        else
            options.deSelect(option);
    }
}

package com.melvador.ediwriter;

import com.melvador.ediwriter.segment.DataElement;
import com.melvador.ediwriter.segment.ElementConverter;
import com.melvador.ediwriter.segment.IndexedDataElement;
import com.melvador.ediwriter.segment.Segment;
import com.melvador.ediwriter.segment.SegmentGroup;
import com.melvador.ediwriter.segment.SegmentNode;
import com.melvador.ediwriter.segment.WriteContext;
import com.melvador.ediwriter.report.Reporter;
import com.melvador.ediwriter.settings.DefaultSettings;
import com.melvador.ediwriter.settings.EdiSettings;
import com.melvador.edireader.EdiDefaults;
import com.melvador.edireader.EdiException;
import com.melvador.edireader.EdiReader;
import com.melvador.edireader.EdiStandard;
import com.melvador.edireader.XmlTags;
import com.melvador.edireader.n.Tokenizer;
import com.melvador.edireader.trim.TrimMode;
import com.melvador.edireader.trim.TrimPolicy;
import com.melvador.edireader.util.ElementIds;
import com.melvador.edireader.util.GroupHeader;
import com.melvador.edireader.util.InterchangeHeader;
import com.melvador.edireader.util.TransactionHeader;
import com.melvador.edireader.util.dom.ChildElements;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;

/**
 * Common ancestor for EdiWriter classes.
 */
public abstract class WriterBase implements WriteContext {
    /**
     * out is null until writeTo or setWriter is called. tokenizer is set only by the reader-based
     * constructor.
     */
    protected XmlTags settings;
    protected Writer out;
    protected Tokenizer tokenizer;
    private Document document;
    private EdiSettings options = new DefaultSettings();
    private EdiStandard standard;
    private int groupCount;
    private boolean enabled;
    private Reporter syntax;
    private TrimPolicy trimmer;
    private EdiReader reader;

    /**
     * Construct a writer from an EdiReader. The delimiters are taken from the reader and
     * passed on to its tokenizer, and the content handler from createContentHandler
     * is installed on the reader.
     *
     * @param reader the EdiReader to use
     * @throws EdiException if the reader and its tokenizer disagree on the segment terminator,
     *                      or the template header is not recognizable
     */
    protected WriterBase(EdiReader reader) throws EdiException {
        // The delimiters are copied into options first, then pushed to the tokenizer, so both
        // share the same values.
        this.reader = reader;

        Tokenizer tokenizer = reader.getTokenizer();

        // Initialize the writer's settings from the EDIReader.

        setElementSeparator(reader.getElementSeparator());
        tokenizer.setElementSeparator(nextChar());
        setComponentSeparator(reader.getComponentSeparator());
        tokenizer.setComponentSeparator(getComponentSeparator());
        options.setReleaseCharacter(reader.getReleaseCharacter());
        getRepetitionSeparator();
        options.setEscapeCharacter(reader.getEscapeCharacter());
        setRepetitionSeparator(reader.getSegmentTerminator());
        tokenizer.setSegmentTerminator(getSegmentTerminator());

        // Let's make sure that the EDIReader agrees with the Tokenizer's
        // idea of the segment terminator
        if (reader.getSegmentTerminator() != tokenizer.getSegmentTerminator())
            throw new EdiException("EDIReader and Tokenizer disagree on segment terminator. "
                    + reader.getSegmentTerminator() + " vs. " + tokenizer.getSegmentTerminator());

        // This repetition separator replaces the value set earlier in the constructor.
        setRepetitionSeparator(reader.getRepetitionSeparator());
        setCodePage(reader.getCodePage());
        tokenizer.setRepetitionCode(nextRepetition());

        // The reader's maximum segment length is stored in options and then applied to the
        // tokenizer.
        setMaxLength(reader.getMaxSegmentLength());
        tokenizer.setMaxSegmentLength(getMaxSegmentLength());

        // Plug in a SAX handler on the EDIReader so that its events come our way.

        ContentHandler handler = createContentHandler();
        // The handler is installed before readTemplateHeader runs.
        reader.setContentHandler(handler);

        this.tokenizer = tokenizer;

        // readTemplateHeader needs the tokenizer field, so that field is assigned immediately
        // before this call.
        readTemplateHeader();
    }

    /**
     * Separators are left to the subclass constructor.
     */
    public WriterBase(Document document) {
        this.document = document;
    }

    /**
     * Set the DOM from which EDI is produced.
     *
     * @param document the DOM instance an EDIWriter should follow to produce its output
     */
    public final void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Stream a formatted EDI rendering of the document that was passed in to
     * this EDIWriter in its constructor.
     *
     * @param out the output stream for the formatted EDI
     * @return always true
     * @throws java.io.IOException if the underlying output stream reports an error
     */
    public final boolean writeTo(Writer out) throws IOException {
        // Each interchange is written in full, header through trailer, before the next one is
        // started.
        this.out = out;

        Element root = document.getDocumentElement();

        // There will be an <interchange> element for each interchange processed

        for (Element interchange : new ChildElements(root, getSettings().getInterchangeTag())) {
            // Reject content of a standard that this writer does not produce
            if (this instanceof AnsiWriter) {
                // Element.getAttribute returns "" for a missing attribute, so an interchange
                // without Standard passes both checks.
                if (interchange.getAttribute("Standard").contains("EDIFACT"))
                    throw new RuntimeException("Attempt to produce EDI " +
                            "output from EDIFACT content, but with an AnsiWriter. " +
                            "Probably due to using a template not matched to your data");
            } else if (this instanceof EdifactWriter && interchange.getAttribute("Standard").contains("X12")) {
                throw new RuntimeException("Attempt to produce EDI " +
                        "output from ANSI X12 content, but with an EdifactWriter. " +
                        "Probably due to using a template not matched to your data");
            }

            // Both addresses are formatted before the header is written. formatAddress expects the
            // sender and receiver children to exist.
            InterchangeHeader interchangeHeader = ElementConverter.toInterchangeHeader(
                    interchange,
                    formatAddress(findChild(interchange, getSettings().getSenderTag())),
                    formatAddress(findChild(interchange, getSettings().getReceiverTag())));

            writeInterchangeHeader(interchangeHeader);
            // This is read after writeInterchangeHeader because that call may widen the number
            // stored in the header.
            String interchangeControlNumber = interchangeHeader.getControlNumber();

            // Reset for each interchange, so IEA01 counts only this interchange's groups.
            groupCount = 0;

            // Within an <interchange> element are the segments and elements
            // of an interchange header and trailer plus any number of
            // <group> elements.

            for (Element group : new ChildElements(interchange)) {

                // Children other than group and acknowledgment elements are ignored. An
                // acknowledgment writes a TA1 segment but is not counted as a group.
                if (getSettings().getGroupTag().equals(group.getNodeName())) {
                    // A <group> will likely contain some transaction sets between
                    // the group header and group trailer
                    groupCount++;

                    // Emit the group header from the <group> element

                    GroupHeader groupHeader = new GroupHeader();

                    String groupType = getAttribute(group, "GroupType");
                    String applSender = getAttribute(group, "ApplSender");
                    String applReceiver = getAttribute(group, "ApplReceiver");
                    String date = getAttribute(group, "Date");
                    String time = getAttribute(group, "Time");
                    String control = getAttribute(group, "Control");
                    String standardCode = getAttribute(group, "StandardCode");
                    String version = getAttribute(group, "StandardVersion");

                    groupHeader.setGroupType(groupType);
                    groupHeader.setApplSender(applSender);
                    groupHeader.setApplReceiver(applReceiver);
                    groupHeader.setDate(date);
                    groupHeader.setTime(time);
                    groupHeader.setControl(control);
                    groupHeader.setStandardCode(standardCode);
                    groupHeader.setVersion(version);

                    writeGroupHeader(groupHeader);

                    // Counts transaction sets in this group only, for GE01.
                    int transactionCount = 0;
                    for (Element transactionSet : new ChildElements(group, getSettings().getTransactionTag())) {
                        transactionCount++;

                        String transId = getAttribute(transactionSet, getSettings().getControlAttribute());
                        String version2 = getAttribute(transactionSet, getSettings().getVersionAttribute());

                        // The control attribute is written to both ST02 and SE02, so the two
                        // always match.
                        TransactionHeader transactionHeader = ElementConverter.toAttributeMap(transactionSet);
                        transactionHeader.setVersion(version2);
                        transactionHeader.setControlNumber(transId);

                        writeTransactionHeader(transactionHeader);

                        // Write the segments within this transaction

                        int segmentCount = writeSegments(transactionSet);

                        // writeSegments counts only body segments; the trailer adds ST and SE.
                        writeTransactionTrailer(segmentCount, transId);
                    }
                    // GE02 reuses the GS06 control value from the header built above.
                    writeGroupTrailer(transactionCount, groupHeader.getControl());
                } else {
                    if (getSettings().getAcknowledgmentTag().equals(group.getNodeName()))
                        writeInterchangeAck(group);
                }
            }

            writeInterchangeTrailer(groupCount, interchangeControlNumber);
        }
        // Flushed once after all interchanges, not per segment.
        out.flush();
        return true;
    }

    protected abstract String formatAddress(Element addressElement);

    protected abstract void writeInterchangeHeader(InterchangeHeader interchangeHeader) throws IOException;

    protected abstract void writeInterchangeTrailer(int groupCount, String interchangeControlNumber) throws IOException;

    /**
     * Subclasses that support TA1 override this. Otherwise any acknowledgment element in the DOM
     * aborts the write.
     */
    protected void writeInterchangeAck(Element node) throws IOException {
        throw new RuntimeException("Interchange-level acknowledgements not supported for this EDI standard");
    }

    protected abstract void writeGroupHeader(GroupHeader header) throws IOException;

    protected abstract void writeGroupTrailer(int transactionCount, String groupControlNumber) throws IOException;

    protected abstract void writeTransactionHeader(TransactionHeader transactionHeader) throws IOException;

    protected abstract void writeTransactionTrailer(int segmentCount, String transactionControlNumber) throws IOException;

    protected abstract ContentHandler createContentHandler();

    protected abstract void readTemplateHeader() throws EdiException;

    /**
     * The line ending is written after every terminator, including the last one.
     */
    protected final void writeSegmentEnd() throws IOException {
        out.write(getSegmentTerminator() + getLineEnding());
    }

    /**
     * Outputs the segments, binary elements and, if encountered, sections within a transaction
     * set, as identified by the XML tags.
     * <p/>
     * A transaction set contains segments and sections. Sections can be nested
     * and can contain more sections, or segments, down to any depth.
     *
     * @param parent the DOM node representing the parent of these segments
     * @return the number of segments output
     * @throws IOException if the underlying output resource reports an error
     */
    private int writeSegments(Element parent) throws IOException {
        // Loops recurse to any depth, and their segments add to the same count. Binary elements
        // add whatever writeBinary returns: 0 here, 1 in AnsiWriter.
        int segmentCount = 0;
        for (Element segmentOrSection : new ChildElements(parent)) {
            String tagName = segmentOrSection.getTagName();
            if (getSettings().getSegmentTag().equals(tagName)) {
                boolean segmentWritten = writeSegment(segmentOrSection);

                // Count only segments actually written (skipping empty ones)
                if (segmentWritten)
                    segmentCount++;
            } else if (getSettings().getLoopTag().equals(tagName)) {
                // The loop element itself writes no segment; only its contents are counted.
                segmentCount += writeSegments(segmentOrSection);
            } else if (getSettings().getBinaryTag().equals(tagName))
                segmentCount += writeBinary(getText(segmentOrSection));
        }
        return segmentCount;
    }

    /**
     * The default writes nothing and counts 0. A subclass that emits a segment must return 1 so
     * the SE count stays correct.
     */
    protected int writeBinary(String text) throws IOException {
        return 0;
    }

    private boolean writeSegment(Element parent) throws IOException {
        // The segment Id is required. Its absence is a hard error, unlike a child without an Id,
        // which is skipped.
        String segTag = getAttribute(parent, getSettings().getIdAttribute());
        if (segTag == null)
            throw new RuntimeException("EDIWriter input error: <segment> without Id attribute");
        Segment segment = new Segment(segTag);

        for (Element childElement : new ChildElements(parent)) {
            SegmentNode elementOrComposite;
            String idAttrib = getAttribute(childElement, "Id");

            // Children without an Id are skipped silently.
            if (idAttrib == null) continue;

            int elementNumber;

            elementNumber = ElementIds.toElementNumber(idAttrib);

            // Fallback when the Id is not recognized: strip a leading segment tag and parse the
            // rest. For example, "N103" in segment "N1" becomes "03", which parses to 3.
            if (elementNumber == -1) {
                if (idAttrib.startsWith(segTag))
                    idAttrib = idAttrib.substring(segTag.length());

                try {
                    elementNumber = Integer.parseInt(idAttrib);
                } catch (NumberFormatException ignored) {
                    // A child whose Id cannot be parsed as a number is dropped without error.
                    continue;
                }
            }

            String isComposite = getAttribute(childElement, "Composite");
            // A child is a composite when either its Composite attribute is "yes" or its tag name
            // is "composite".
            if ("yes".equals(isComposite) || "composite".equals(childElement.getTagName()))
                elementOrComposite = buildComposite(childElement);
            else {
                String text = getText(childElement); // Should exclude any <xxxx> tags
                TrimMode trimMode = TrimMode.ELEMENT_TRIM_SUPPRESSION;
                TrimPolicy trimPolicy = trimmer;

                elementOrComposite = new DataElement(text, true);
            }
            // Elements are placed by number, not by document order.
            segment.add(elementOrComposite, elementNumber);
        }
        // Returns false when the segment writes nothing, so empty segments do not count toward
        // SE01.
        return segment.write(this);
    }

    private SegmentGroup buildComposite(Element compositeElement) {
        SegmentGroup composite = new SegmentGroup();
        // A child without a valid Sequence reuses the previous value, starting at 0. For example,
        // Sequence 1, missing, 3 gives 1, 1, 3.
        int sequence = 0;
        for (Element child : new ChildElements(compositeElement)) {
            String sequenceAttrib = getAttribute(child, "Sequence");
            if (sequenceAttrib != null)
                try {
                    sequence = Integer.parseInt(sequenceAttrib);
                } catch (NumberFormatException ignored) {
                    // keep the previous sequence number
                }
            String text = getText(child);
            TrimMode trimMode = TrimMode.ELEMENT_TRIM_SUPPRESSION;
            TrimPolicy trimPolicy = trimmer;
            composite.addChild(new IndexedDataElement(text, sequence, true));
        }

        return composite;
    }

    public final EdiSettings getOptions() {
        return options;
    }

    public final void setOptions(EdiSettings options) {
        this.options = options;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Returns the element separator held in the options.
     */
    @Override
    public final char nextChar() {
        // All separator accessors read from options, so calling setOptions replaces every
        // delimiter at once.
        return options.getElementSeparator();
    }

    @Override
    public final char nextLeadingChar() {
        return nextChar();
    }

    protected final void setElementSeparator(char elementSeparator) {
        options.setElementSeparator(elementSeparator);
    }

    @Override
    public final char getComponentSeparator() {
        return options.getComponentSeparator();
    }

    protected final void setComponentSeparator(char componentSeparator) {
        options.setComponentSeparator(componentSeparator);
    }

    protected final char getRepetitionSeparator() {
        return options.getRepetitionSeparator();
    }

    protected final int getMaxSegmentLength() {
        return options.getMaxSegmentLength();
    }

    protected final void setMaxLength(int maxLength) {
        options.setMaxSegmentLength(maxLength);
    }

    protected final char getEscapeCharacter() {
        return options.getEscapeCharacter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int nextRepetition() {
        return options.getRepetitionCode();
    }

    protected final void setCodePage(int codePage) {
        options.setCodePage(codePage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final char getSegmentTerminator() {
        return options.getSegmentTerminator();
    }

    public final void setRepetitionSeparator(char repetitionSeparator) {
        options.setRepetitionSeparator(repetitionSeparator);
    }

    @Override
    public final String getLineEnding() {
        return options.getLineTerminator();
    }

    public final void setLineTerminator(String lineTerminator) {
        options.setLineTerminator(lineTerminator);
    }

    /**
     * Reset the enabled attribute that is used to indicate whether or not each character of the output
     * should be checked for characters that might require encoding in the context of the EDI standard
     * in question. When false, the resulting output should be presumed to contain all needed encoding.
     *
     * @param encodingOn true for default behaviour (malformed output avoided if possible);
     *                   false for data whose fidelity is more important than EDI output
     */
    public final void setEnabled(boolean encodingOn) {
        enabled = encodingOn;
    }

    /**
     * Return the current value of the enabled attribute, indicating whether character encoding
     * should be considered in the output stream.
     *
     * @return true when encoding is to be considered; false when it is to be ignored
     */
    @Override
    public final boolean shouldEncode() {
        return enabled;
    }

    /**
     * Perform data encoding needed to ensure that the output stream is value as EDI. The
     * specifics of the type of encoding depend on the EDI format. Override this method to
     * reshape any characters having special meaning in the EDI format being produced.
     *
     * @param input the string to be encoded
     * @return the encoded string
     */
    @Override
    public String encode(String input) {
        return input;
    }

    public final XmlTags getSettings() {
        // Lazily uses the default XML tags when none have been assigned.
        if (settings == null) settings = EdiDefaults.getXmlTags();
        return settings;
    }

    /**
     * Return the writer in use, or null if no writer has been configured.
     *
     * @return the writer in use, or null if no writer has been configured
     */
    @Override
    public final Writer getWriter() {
        return out;
    }

    public final void setWriter(Writer writer) {
        this.out = writer;
    }

    /**
     * Given an Element, search for the first child Element having the
     * supplied tag name.
     *
     * @param parent   Reference to a DOM element, the parent
     * @param tagName  The XML tag name of the child
     * @return A reference to the child DOM element, or null if there is none
     */
    public static Element findChild(Element parent, String tagName) {
        // Searches direct children only, not deeper descendants. Returns the first match, or null
        // when there is none.
        Element child = null;
        int index;
        boolean found;

        NodeList nodes = parent.getChildNodes();
        found = false;
        for (index = 0; index < nodes.getLength(); ++index) {
            Node node = nodes.item(index);
            if (Node.ELEMENT_NODE != node.getNodeType())
                continue;
            if (node.getNodeName().equals(tagName)) {
                child = (Element) node;
                found = true;
                break;
            }
        }
        if (found) {
            return (child);
        }
        return (null);
    }

    /**
     * Concatenates only direct text-node children. CDATA sections and text inside nested elements
     * are not included.
     */
    private static String getText(Element element) {
        NodeList nodes = element.getChildNodes();
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);

            if (Node.TEXT_NODE == node.getNodeType()) {
                String value = node.getNodeValue();
                sb.append(value);
            }
        }
        return sb.toString();
    }

    public static String getAttribute(Element element, String attributeName) {
        Attr attr = element.getAttributeNode(attributeName);
        // Returns null for a missing attribute, unlike Element.getAttribute, which returns "".
        // Callers rely on null to detect absence.
        if (attr == null) return null;
        return attr.getNodeValue();
    }

    @Override
    public final Reporter getReporter() {
        return syntax;
    }

    @Override
    public final EdiStandard getEncoding() {
        return standard;
    }

    public final void setStandard(EdiStandard standard) {
        this.standard = standard;
    }
}

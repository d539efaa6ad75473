/*
 * Builds a sample EDI interchange for a schema by parsing a fixed X12 or EDIFACT seed interchange
 * into a DOM, stamping group and message attributes, and cutting each message down to one template
 * segment. It then walks the schema's "top" segment group depth-first, inserting before the
 * template a deep clone for every segment it writes, with element values from SampleValues.
 * Finally it removes the template and hands the document to an EDIWriter. The fields
 * parentElement, templateSegment, lastHlNode and compositeIndex are shared state between write,
 * writeSegmentGroup, writeSegment and writeElement. The syntax field must be set by
 * createSampleDocument before the tree walk starts.
 */
package com.melvador.edireader.sample;

import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.tables.groups.GroupTypeTable;
import com.melvador.edireader.model.AbstractElement;
import com.melvador.edireader.model.AbstractNode;
import com.melvador.edireader.model.CodeList;
import com.melvador.edireader.model.CompositeElement;
import com.melvador.edireader.model.EdiModel;
import com.melvador.edireader.model.ElementCode;
import com.melvador.edireader.model.ElementInSegment;
import com.melvador.edireader.model.SegmentGroup;
import com.melvador.edireader.model.SegmentReference;
import com.melvador.edireader.util.SplitUtil;
import com.melvador.edireader.util.StringUtil;
import com.melvador.edireader.util.dom.DocumentUtil;
import com.melvador.edireader.util.dom.ElementQueries;
import com.melvador.edireader.util.dom.NodeValues;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class generates a sample EDI document with sort-of-sensible-looking values
 * conforming to a supplied schema.
 */
public final class SampleEdiWriter {

    /**
     * Supplies the syntax, version, document type, code lists and the "top" segment group that
     * drives generation.
     */
    private final EdiModel schema;

    /**
     * First segment of the parsed seed, with its element children removed; generated segments are
     * clones of it inserted just before it, so it is also the insertion point until write removes
     * it.
     */
    private Element templateSegment;

    /**
     * Keeps its own counter across calls, so successive address and code values rotate through its
     * lists.
     */
    private final SampleValues valueGenerator = new SampleValues();

    private final GroupTypeTable groupTypeResolver = new GroupTypeTable();

    /**
     * Number of clones written for a segment reference marked repeating; the public constructor
     * sets it to 1.
     */
    private final int repeatCount;

    /**
     * Extra passes over a subgroup led by HL after its first pass.
     */
    private final int hlRepeat;

    /**
     * Message element that receives the generated segments; the attribute pass in write leaves it
     * at the last message visited.
     */
    private Element parentElement;

    /**
     * Most recent HL segment written; the next HL takes its counter and parent id from this node's
     * HL01.
     */
    private Node lastHlNode;

    /**
     * Rotates through code lists for composite subelements; write does not reset it, so the
     * rotation continues into the next document.
     */
    private int compositeIndex;

    /**
     * Create a SampleEdiWriter.
     *
     * @param schema    the schema to be used
     * @param maxRepeat not used; repeating segments are written once
     */
    public SampleEdiWriter(final EdiModel schema, final int maxRepeat) {
        // The fixed 2 means a subgroup led by HL is written three times: once, then twice more in
        // writeSegmentGroup.
        this(schema, 1, 2);
    }

    /**
     * Create a SampleEdiWriter.
     *
     * @param schema      the schema to be used
     * @param maxRepeat   the maximum number of occurrences of any repeating segment
     * @param hierarchies the number of HL segment hierarchies
     */
    private SampleEdiWriter(final EdiModel schema, final int maxRepeat, final int hierarchies) {
        this.schema = schema;
        // The value generator reads the schema's code lists when it values ID-typed elements.
        valueGenerator.setSchema(schema);
        this.repeatCount = maxRepeat;
        this.hlRepeat = hierarchies;
    }

    /**
     * Write a sample EDI document based on the schema.
     *
     * @param destination the Writer into which to write the EDI
     * @throws IOException          if anything goes wrong with underlying IO
     * @throws TransformerException if the sample document cannot be parsed
     */
    public final void write(final Writer destination) throws IOException, TransformerException, SAXException {
        // Resets the per-document state so a second call starts from a fresh seed document.
        parentElement = null;
        templateSegment = null;
        lastHlNode = null;
        final Document envelope = createSampleDocument();
        final Element interchange = ElementQueries.findElement(envelope.getDocumentElement(), new String[]{"interchange"});
        // add control numbers and other additional values to the document
        final EDIStandard ediStandard = schema.getSyntax();
        // Under ANSI, every group gets fixed sender, receiver and control values plus the schema
        // version; the group type comes from the document type, and "XX" is used when no type is
        // found.
        if (EDIStandard.ANSI == ediStandard) {
            for (final Element group : ElementQueries.findElements(interchange, "group")) {
                final String code = GroupTypeTable.groupTypeFor(schema.getDocType());
                group.setAttribute("GroupType", code == null ? "XX" : code);
                group.setAttribute("ApplSender", "11111");
                group.setAttribute("ApplReceiver", "22222");
                group.setAttribute("Control", "000001");
                group.setAttribute("StandardVersion", schema.getVersion());
                for (final Element message : ElementQueries.childElements(group)) {
                    // The loop leaves parentElement at the last message, where all generated
                    // segments are inserted.
                    parentElement = message;
                    message.setAttribute("DocType", schema.getDocType());
                    message.setAttribute("Control", "000001");
                    message.setAttribute("Name", "not used");
                }
            }
        } else if (EDIStandard.EDIFACT == ediStandard) {
            interchange.setAttribute("Control", "000001");
            for (final Element group : ElementQueries.findElements(interchange, "group")) {
                for (final Element message : ElementQueries.childElements(group)) {
                    parentElement = message;
                    message.setAttribute("DocType", schema.getDocType());
                    message.setAttribute("Control", "000001");
                    final String version = schema.getVersion();
                    // The first character becomes Version and the rest becomes Release; for
                    // example, "D96A" gives "D" and "96A". Shorter strings leave the message as it
                    // was parsed.
                    if (version.length() >= 4) {
                        message.setAttribute("Version", version.substring(0, 1));
                        message.setAttribute("Release", version.substring(1));
                    }
                }
            }
        }

        // Reduces the messages to a single segment. The first segment found anywhere becomes the
        // template, and every later segment and every loop is removed.
        for (final Element group : ElementQueries.findElements(interchange, "group")) {

            for (final Element message : ElementQueries.childElements(group)) {

// Note that segment templates contain not only envelope segments but the subelements as well.
                for (final Element segment : ElementQueries.findElements(message, "segment")) {
                    if (templateSegment == null) {
                        templateSegment = segment;
                    } else {
// really cheesy way to eliminate 2nd and subsequent segment nodes
                        segment.getParentNode().removeChild(segment);
                    }
                }

                for (final Element loop : ElementQueries.findElements(message, "loop")) {
                    loop.getParentNode().removeChild(loop);
                }
            }
        }

// noinspection ConstantConditions
        final Element e = templateSegment;
        // Empties the template so that each clone starts with no elements and holds only those
        // writeElement adds.
        for (final Element element : ElementQueries.findElements(e, "element")) {
            element.getParentNode().removeChild(element);
        }

        // write one instance of most segments, even the ones marked 'loop'
        final SegmentGroup topGroup = schema.getComposite("top");
        if (topGroup == null) {
            throw new RuntimeException("Unable to identify top-level segment group");
        }
        this.segmentIndex = 0;
        writeSegmentGroup(topGroup);

// get rid of template segment
        templateSegment.getParentNode().removeChild(templateSegment);
// write the new document as EDI
        final EDIWriter ediWriter = EDIWriterFactory.createEDIWriter(envelope);
        // Sets the ANSI repetition separator to '^', the character also written into the seed
        // header when the version is above 4010.
        if (schema.getSyntax() == EDIStandard.ANSI && interchange.hasAttribute("RepetitionSeparator")) {

            ediWriter.getEnvelopeSpecification().setRepetitionSeparator('^');
        }
        ediWriter.write(destination);
    }

    /**
     * Chooses a fixed seed interchange for the schema's syntax, records that syntax for
     * writeSegmentGroup, and parses the text into a DOM with buildDocumentFromEdi; other syntaxes
     * throw.
     */
    private Document createSampleDocument() throws IOException, SAXException {

        final String sample;
        syntax = schema.getSyntax();
        if (EDIStandard.ANSI == syntax) {
            // The first six characters of the schema version replace the default. Five of them go
            // into the interchange header and all six into the group header. For example, "004010"
            // parses to 4010, which is not above 4010, so the header gets "U"; "005010" gives "^".
            // A non-numeric prefix is still used as the version but keeps altSep true.
            boolean altSep = true;
            String ediVersion = "005010";
            final String candidate = schema.getVersion();
            if (StringUtil.isPresent(candidate) && candidate.length() >= 6) {
                try {
                    ediVersion = candidate.substring(0, 6);
                    altSep = Integer.parseInt(ediVersion) > 4010;
                } catch (final NumberFormatException ignored) {
                }
            }
            sample = "ISA*00*          *00*          *ZZ*04000          *ZZ*58401          *090122*0519*"
                    + (altSep ? "^" : "U") + "*" + (ediVersion.substring(0, 5)) + "*000015712*0*P*:\n" +
                    "GS*QM*PGLI*MITCOLTD*20090122*0519*15712*X*" + ediVersion + "\n" +
                    "ST*214*000115969\n" +
                    "B10*4286094*140278*PGLI\n" +
                    "LX*1\n" +
                    "AT7*X1*NS***20090122*0512\n" +
                    "MS1*GRAND RAPIDS*MI*US\n" +
                    "MS2*PACU*898035\n" +
                    "L11*65396*AO\n" +
                    "L11*140278*BM\n" +
                    "L11*140278*CR\n" +
                    "L11*2*QN\n" +
                    "SE*11*000115969\n" +
                    "GE*1*15712\n" +
                    "IEA*1*000015712\n";
        } else if (EDIStandard.EDIFACT == syntax) {
            sample =
                    "UNA:+.? '\n" +

                            "UNB+UNOA:3+0123456789012:14:1+1234567890128:14:1+210722:1404+08072214045381++SUPBELGINV04'\n" +
                            "UNH+1+INVOIC:D:96A:UN:EAN008'\n" +
                            "BGM+380+7778+9'\n" +
                            "DTM+137:20080722:102'\n" +
                            "UNT+4+1'\n" +
                            "UNZ+1+08072214045381'\n";


        } else {
            throw new RuntimeException("EDI sample generation supported only for X12 and EDIFACT");
        }
        return DocumentUtil.getInstance()
                .buildDocumentFromEdi(new InputSource(new StringReader(sample)));
    }

    /**
     * Set by createSampleDocument and read by writeSegmentGroup to decide whether ANSI subgroup
     * skipping applies.
     */
    private EDIStandard syntax;

    /**
     * Writes the children of a group in order, writing segments directly and recursing into
     * subgroups. lastGroup holds the name of the previous subgroup and is reset to "?" after each
     * segment, so only adjacent subgroups are compared.
     */
    private void writeSegmentGroup(final SegmentGroup segmentGroup) {
        String lastGroup = "?";
        for (final AbstractNode node : segmentGroup.getChildren()) {
// noinspection IfStatementWithTooManyBranches
            if (node.isSegment()) {
                writeSegment((SegmentReference) node);
                segmentIndex++;
                lastGroup = "?";
            } else {
                final SegmentGroup subgroup = (SegmentGroup) node;
                // Under ANSI, a subgroup whose name begins with the name of the subgroup just
                // written is skipped; for example, "L1B" directly after "L1" produces nothing.
                if (subgroup.getName().startsWith(lastGroup) && syntax == EDIStandard.ANSI) {
                    // SKIP if ANSI subgroup
                } else {
                    lastGroup = subgroup.getName();
                    writeSegmentGroup(subgroup);
                    // The check looks only at the subgroup's first segment, so nested HL groups
                    // are repeated on each outer pass as well.
                    if ("HL".equals(subgroup.getFirstSegment().getName())) {
                        for (int i = this.hlRepeat; i > 0; i--) {
                            writeSegmentGroup(subgroup);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the segment references visited, including those writeSegment skips; write resets it.
     */
    private int segmentIndex;

    /**
     * Generate segment content in an XML form appropriate for conversion to EDI with
     * the Document.xml type of EDI input.
     *
     * @param node the segment
     */
    private void writeSegment(final SegmentReference node) {

        // The tag is cut from the name at '_' and then at '-'. It is matched against the special
        // cases below and written as the clone's Id.
        final String segmentTag = SplitUtil.before(SplitUtil.before(node.getName(), '_'), '-');
        // The seed already holds the transaction header and trailer, so they are not written
        // again.
        if (this.isEnvelopeSegment(segmentTag)) {
// already written these at the top
            return;
        }

        if (node.isConstant()) {
// this may be a constant -- skip it
            return;
        }

        // HL segments form a chain. The first gets HL01 "1" and an empty HL02; each later one gets
        // the previous HL01 plus one, with the previous HL01 as its parent. HL04 is "0" on the new
        // node and is raised to "1" on the previous node, so only the last HL keeps "0".
        if ("HL".equals(segmentTag)) {
            final String counter;
            if (lastHlNode == null) {
                counter = "1";
            } else {
                // Parses the previous node's HL01 text, which this method wrote as a decimal
                // counter.
                counter = String.valueOf(Integer.parseInt(NodeValues.text(NodeValues.child(lastHlNode, "HL01"))) + 1);
            }
            final Node hlNode = templateSegment.cloneNode(true);
            hlNode.getAttributes()
                    .getNamedItem("Id")
                    .setNodeValue(segmentTag);
            int i = 0;
            for (final AbstractElement field : node.getSegment()
                    .getElements()) {
                i++;
                // Positions 1, 2 and 4 are derived from the chain; every other position, including
                // 3, gets a generated value.
                switch (i) {
                    case 1:
                        NodeValues.setValue(hlNode, "HL01", counter);
                        break;
                    case 2:
                        NodeValues.setValue(hlNode, "HL02", lastHlNode == null ? "" : NodeValues.text(NodeValues.child(lastHlNode, "HL01")));
                        break;
                    case 4:
                        NodeValues.setValue(hlNode, "HL04", "0");
                        if (lastHlNode != null) {
                            NodeValues.setValue(lastHlNode, "HL04", "1");
                        }
                        break;
                    default:
                        writeElement(field, hlNode);
                }
            }
            parentElement.insertBefore(hlNode, templateSegment);
            lastHlNode = hlNode;
        } else if ("BIN".equals(segmentTag)) {
            final Node binNode = templateSegment.cloneNode(true);
            binNode.getAttributes()
                    .getNamedItem("Id")
                    .setNodeValue(segmentTag);
            final List<AbstractElement> elements = node.getSegment()
                    .getElements();
            if (elements.size() >= 2) {
                final ElementInSegment lengthElement = (ElementInSegment) elements.get(0);
                final String data = valueGenerator.sampleText(49, 61);
                NodeValues.setValue(binNode, elementName(lengthElement), String.valueOf(data.length()));
                final ElementInSegment binElement = (ElementInSegment) elements.get(1);
                NodeValues.setValue(binNode, elementName(binElement), data);
                parentElement.insertBefore(binNode, templateSegment);
            }
        } else {
            // Repeating references are cloned repeatCount times and others once; every clone gets
            // freshly generated values.
            for (int i = node.isRepeating() ? repeatCount : 1; i > 0; i--) {
                final Node segment = templateSegment.cloneNode(true);
                segment.getAttributes()
                        .getNamedItem("Id")
                        .setNodeValue(segmentTag);
                for (final AbstractElement field : node.getSegment()
                        .getElements()) {
                    writeElement(field, segment);
                }
                parentElement.insertBefore(segment, templateSegment);
            }
        }
    }

    /**
     * Names the message header and trailer tags of the current syntax, which are already present
     * in the seed.
     */
    private boolean isEnvelopeSegment(final String segmentTag) {
        if (EDIStandard.ANSI == schema.getSyntax()) {
            return "ST".equals(segmentTag) || "SE".equals(segmentTag);
        } else if (EDIStandard.EDIFACT == schema.getSyntax()) {
            return "UNH".equals(segmentTag) || "UNT".equals(segmentTag);
        }
        return false;
    }

    /**
     * Elements marked not used are omitted. A simple element gets a value from SampleValues. A
     * composite is first created with the placeholder "c", marked Composite="yes" and filled with
     * numbered subelements, and then its direct text is set to "".
     */
    private void writeElement(final AbstractElement field, final Node segmentNode) {
        if (field.isNotUsed()) return;
        final String name = elementName(field);
        if (field instanceof ElementInSegment) {
            NodeValues.setValue(segmentNode, name, valueGenerator.valueFor((ElementInSegment) field));
        } else if (field instanceof CompositeElement) {
            NodeValues.setValue(segmentNode, name, "c"); // dummy field to create the element
            final Element composite = (Element) NodeValues.child(segmentNode, name);
            composite.setAttribute("Composite", "yes");
            final CompositeElement compositeElement = (CompositeElement) field;
            int position = 0;
            for (final ElementInSegment subelement : compositeElement.getElements()) {
                position++;
                String value = null;
                // A subelement with a non-empty code list takes the code at compositeIndex modulo
                // the list size; for example, with 3 codes and compositeIndex 4 it takes the
                // second code.
                final CodeList codeList = schema.getCodeList(subelement.getElementId());
                if (codeList != null && !codeList.getCodes().isEmpty()) {
                    final Collection<ElementCode> codes = codeList.getCodes();
                    int codeOrdinal = compositeIndex++ % codes.size();
                    for (final ElementCode codeEntry : codes) {
                        if (codeOrdinal-- == 0) {
                            value = codeEntry.getCode();
                            break;
                        }
                    }
                    if (value == null) {
                        value = String.valueOf(codeOrdinal);
                    }
                } else {
                    value = valueGenerator.valueFor(subelement);
                }
                appendSubelement(composite, position, value);
            }
            NodeValues.setValue(segmentNode, name, "");
        }
    }

    /**
     * Splits the name at '-' and left-pads the suffix to two characters. With padLeft's zero
     * padding, "N4-1" becomes "N401", the form the value switch and the node names use.
     */
    private static String elementName(final AbstractElement field) {
        final String tag = field.getName();
        return SplitUtil.before(tag, '-') + StringUtil.padLeft(SplitUtil.after(tag, '-'), 2);
    }


    /**
     * Creates the subelement in the composite's owning document, with a 1-based Sequence attribute
     * and the value as text.
     */
    private static void appendSubelement(final Node composite, final int position, final String value) {
        final Document document = composite.getOwnerDocument();
        final Element subelement = document.createElement("subelement");
        subelement.setAttribute("Sequence", String.valueOf(position));
        subelement.appendChild(document.createTextNode(value));
        composite.appendChild(subelement);
    }

}

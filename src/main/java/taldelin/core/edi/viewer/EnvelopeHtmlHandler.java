/*
 * Turns parser callbacks for an X12 interchange into a nested HTML view of its envelopes. Each
 * interchange, group, transaction set and loop opens a details element whose summary shows the
 * header segment, and the matching end callback writes the trailer segment and closes it. Segments
 * become div rows, with elements separated by ' * ' and components by ':', padded so each value
 * sits at its position. Counters for groups, transactions and segments reset at each opening
 * callback and feed the IEA, GE and SE trailers. Values are HTML-escaped before output, and
 * getHtml returns the accumulated page.
 */
package taldelin.core.edi.viewer;

import taldelin.Util;
import taldelin.exception.EdiProcessingException;

import com.melvador.edireader.error.RecoverableSyntaxException;
import com.melvador.edireader.tokenizer.Tokenizer;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.ResourceLoader;

import java.io.IOException;

import org.xml.sax.Attributes;

/**
    This is presently limited to X12 envelopes
 */
public final class EnvelopeHtmlHandler extends com.melvador.edireader.util.sax.EDIReaderSAXAdapter {
    /**
     * Supplies delimiter characters for the ISA line: the repetition separator used as a fallback,
     * and the sub-element delimiter.
     */
    private final Tokenizer interchangeInfo;
    /**
     * Maps a transaction set code to a description for the ST label.
     */
    private final com.melvador.edireader.dictionary.x12.transaction.TransactionSetDictionary transactionSetNames;
    /**
     * Maps a functional group code to a description for the GS label.
     */
    private final com.melvador.edireader.dictionary.transaction.TransactionSetDictionary functionalGroupNames;

    private final StringBuilder output = new StringBuilder();


    // Append to the output and get the formatting right.
    private static String summaryClose = "</summary>" + System.lineSeparator();
    /**
     * The trailing line separator keeps each closing tag on its own line in the page source.
     */
    private static String detailsClose = "</details>" + System.lineSeparator();
    private static String divClose = "</div>" + System.lineSeparator();


    //Active values we retain for the current open group
    private String standard;
    private final String filename;
    private int groupCount;
    private int transactionCount;
    private int segmentCount;
    private String interchangeControl, groupControl, transactionControl;
    private int elementCount;  //used to normalize field offset within each segment
    /**
     * Sequence number of the last component placed in the current element; it restarts at 1 for
     * each element.
     */
    private int componentIndex;
    /**
     * The ISA fields after the receiver are built when the interchange begins, but written only
     * when the receiver is reported.
     */
    private String envelopeHeader;

    public EnvelopeHtmlHandler(Tokenizer interchangeInfo, String filename) {
        super(new com.melvador.edireader.DefaultXMLTags());
        this.interchangeInfo = interchangeInfo;
        this.filename = filename;
        this.transactionSetNames = new com.melvador.edireader.dictionary.x12.transaction.TransactionSetDictionary();
        this.functionalGroupNames = new com.melvador.edireader.dictionary.transaction.TransactionSetDictionary();
    }

    /**
     * Report the start of an interchange: writes the page header and the opening of the ISA segment.
     *
     * @param interchangeAttributes attributes of the interchange
     * @throws EdiProcessingException if the interchange is not X12
     */
    @Override
    protected void beginInterchange(int charCount, int segmentCharCount, Attributes interchangeAttributes) {
        // Escaping first means the standard and control values kept below are already escaped as
        // well.
        interchangeAttributes = escaped(interchangeAttributes);
        this.standard = interchangeAttributes.getValue("Standard");

        // Any standard name containing "12" passes; any other name stops parsing with an
        // exception.
        if (!standard.contains("12"))
            throw new EdiProcessingException("EDI standard " + standard + " is not currently supported in this EDI viewer.");

        // Reset for each interchange so the IEA count covers only this interchange's groups.
        groupCount = 0;
        interchangeControl = interchangeAttributes.getValue("Control");

        //Write the opening of the file
        try {
            output.append(ResourceLoader.load("ui/edi-viewer.html").replace("{filename}", this.filename));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Opening of the ISA summary; it is completed when the receiver is reported.
        output.append("<details>")
            .append("<summary class='envelope'>")
            .append("<strong>ISA</strong> * ")
            .append(interchangeAttributes.getValue("AuthorizationQual")).append(" * ")
            .append(interchangeAttributes.getValue("Authorization")).append(" * ")
            .append(interchangeAttributes.getValue("SecurityQual")).append(" * ")
            .append(interchangeAttributes.getValue("Security")).append(" * ");

        // Without a StandardsId attribute, fall back to the character reported by the tokenizer
        String standardsId;
        // When the attribute is absent, the tokenizer's repetition separator is used instead, and
        // a value of zero or less leaves the field empty; for example, 94 gives '^'.
        if (!Util.isPresent(standardsId = interchangeAttributes.getValue("StandardsId"))) {
            int standardsChar = this.interchangeInfo.getRepetitionSeparator();
            standardsId = standardsChar > 0? String.valueOf((char) standardsChar): "";
        }

        // X12 ISA summary
        envelopeHeader = interchangeAttributes.getValue("Date") + " * "
            + interchangeAttributes.getValue("Time") + " * "
            + standardsId + " * "
            + interchangeAttributes.getValue("Version") + " * "
            + interchangeControl + " * "
            + interchangeAttributes.getValue("AckRequest") + " * "
            + interchangeAttributes.getValue("TestIndicator") + " * "
            + this.interchangeInfo.getSubDelimiter() + "&nbsp;&nbsp;<i>X12 Interchange</i>";
    }

    /**
     * Writes the sender right after the security fields, so it must run after beginInterchange and
     * before receiverAddress.
     */
    @Override
    protected void senderAddress(String qualifier, String id, String description) {
        // ISA Sender
        output.append(escape(qualifier)).append(" * ").append(escape(id)).append(" * ");
    }

    /**
     * Completes the ISA summary line; the details element stays open until endInterchange.
     */
    @Override
    protected void receiverAddress(String qualifier, String id, String description) {
        // ISA Receiver + ISA summary
        output.append(escape(qualifier)).append(" * ").append(escape(id)).append(" * ")
            .append(envelopeHeader)
            .append(summaryClose);
    }

    /**
     * The IEA count is the number of GS groups seen. The closing body and html tags are written
     * only here, so output without this call is not a complete page.
     */
    @Override
    protected void endInterchange(int charCount, int segmentCharCount) {
        // IEA
        output
            .append("<summary class='envelope'>")
            .append("<strong>IEA</strong> * ").append(groupCount)
            .append(" * ").append(interchangeControl)
            .append("&nbsp;&nbsp;<i>Interchange trailer</i>")
            .append(summaryClose)
            .append(detailsClose
                    +"<script src=\"/taldelin/v1/edi-viewer-script.js\"></script>\n" +
                    "</body>\n" +
                    "</html>\n")
        ;
    }

    // Group

    @Override
    protected void beginExplicitGroup(int charCount, int segmentCharCount, Attributes groupAttributes) {
        // groupCount rises and transactionCount resets here, so GE reports only this group's
        // transaction sets.
        groupAttributes = escaped(groupAttributes);
        groupCount++;
        transactionCount = 0;
        String functionalGroupCode = groupAttributes.getValue("GroupType");
        String functionalGroupName;
        // A known code adds ": name" to the label, while an unknown code (a null entry) adds
        // nothing.
        String displayName = Util.isPresent(functionalGroupName = nameOf(this.functionalGroupNames.getEntry(functionalGroupCode))) ? ": " + functionalGroupName : "";

        groupControl = groupAttributes.getValue("Control");

        output.append("<details>")
            .append("<summary class='envelope'>")
            .append("<strong>GS</strong> * ").append(functionalGroupCode)
            .append(" * ").append(groupAttributes.getValue("ApplSender"))
            .append(" * ").append(groupAttributes.getValue("ApplReceiver"))
            .append(" * ").append(groupAttributes.getValue("Date"))
            .append(" * ").append(groupAttributes.getValue("Time"))
            .append(" * ").append(groupControl)
            .append(" * ").append(groupAttributes.getValue("StandardCode"))
            .append(" * ").append(groupAttributes.getValue("StandardVersion"))
            .append("&nbsp;&nbsp;<i>Functional Group").append(displayName).append("</i>")
            .append(summaryClose);
    }

    /**
     * GE reports the transaction sets counted since the matching GS.
     */
    @Override
    protected void endExplicitGroup(int charCount, int segmentCharCount) {
        // GE
        output
            .append("<summary class='envelope'>")
            .append("<strong>GE</strong> * ").append(transactionCount)
            .append(" * ").append(groupControl)
            .append("&nbsp;&nbsp;<i>Functional group trailer</i>")
            .append(summaryClose)
            .append(detailsClose);
    }

    // Transaction

    @Override
    protected void beginDocument(int charCount, int segmentCharCount, Attributes transactionAttributes) {
        // segmentCount resets per transaction set so that SE counts only this set.
        transactionAttributes = escaped(transactionAttributes);
        segmentCount = 0;
        transactionCount++;
        String transactionSetCode = transactionAttributes.getValue("DocType");
        transactionControl = transactionAttributes.getValue("Control");

        String transactionSetName;
        String displayName = Util.isPresent(transactionSetName = nameOf(this.transactionSetNames.getEntry(transactionSetCode))) ? ": " + transactionSetName : "";
        output
            .append("<details>")
            .append("<summary class='envelope'>")
            .append("<strong>ST</strong>")
            .append(" * ").append(transactionSetCode)
            .append(" * ").append(transactionControl)
            .append("&nbsp;&nbsp;<i>Transaction Set").append(displayName).append("</i>")
            .append(summaryClose);
    }

    /**
     * The SE count adds 2 to the counted segments; for example, 3 counted segments gives SE * 5.
     */
    @Override
    protected void endDocument(int charCount, int segmentCharCount) {
        // SE
        output.append("<summary class='envelope'>")
            .append("<strong>SE</strong> * ")
            .append(segmentCount + 2)
            .append(" * ").append(transactionControl)
            .append("&nbsp;&nbsp;<i>Transaction trailer</i>")
            .append(summaryClose);
        // Closes the details opened in beginDocument.
        output.append(detailsClose);
    }

    @Override
    protected void beginSegmentGroup(String loopName, Attributes ignored) {
        output.append("<details>")
            .append("<summary class='loop'>")
            .append("loop ")
            .append(loopName)
            .append(summaryClose);
    }

    /**
     * Writes an empty summary pair, then closes the details opened by beginSegmentGroup.
     */
    @Override
    protected void endSegmentGroup() {
        //The end of a loop. Just need to close the tags
        output.append("<summary>").append(summaryClose);
        output.append(detailsClose);
    }

    // Segment

    @Override
    protected void beginAnotherSegment(Attributes segment) {
        // Counted toward the SE total. elementCount resets so element padding starts from position
        // 0.
        segmentCount++;
        elementCount = 0;
        String segmentId = segment.getValue("Id");
        output.append("<div class='segment'>").append("<strong>").append(segmentId).append("</strong>");
    }

    @Override
    protected void endSegment(int charCount, int segmentCharCount) {
        // Closes the div opened in beginAnotherSegment.
        output.append(divClose);
    }

    // Element

    @Override
    protected void beginSegmentElement(Attributes element) {
        componentIndex = 1;
        String elementId = element.getValue("Id");

        // Normalize element offsets so segment fields keep their positional alignment.
        final int newCount = NameConverter.valueOf2TrailingDigits(elementId);
        // Worked example: after element 01, element 04 gives 3 separators, leaving positions 02
        // and 03 empty. The first element, 01, gets one separator after the segment ID.
        final int separatorCount = newCount - elementCount;
        for (int i = separatorCount; i > 0; i--) {
            output.append(" * ");
        }
        elementCount = newCount;
    }

    @Override
    protected void endSegmentElement(String value) {
        // Empty or absent values write nothing; the separators already written keep the positions.
        if (Util.isPresent(value))
            output.append(escape(value));
    }

    // Components are delimited by a colon, positioned by their sequence number

    @Override
    protected void beginSegmentSubElement(Attributes componentAttributes) {
        String sequenceString = componentAttributes.getValue("Sequence");
        int sequence = 1;
        // Sequence 1 or no sequence writes no colon, and later components write one colon per step
        // from the previous one; for example, going from 1 to 3 writes "::". A non-numeric
        // sequence throws NumberFormatException.
        if (Util.isPresent(sequenceString) && ((sequence = Integer.parseInt(sequenceString)) > 1)) {
            final int separatorCount = sequence - componentIndex;
            for (int i = separatorCount; i > 0; i--) {
                output.append(":");
            }
        }
        // When the Sequence attribute is absent, the index returns to 1.
        componentIndex = sequence;
    }

    @Override
    protected void endSegmentSubElement(String value) {
        if (Util.isPresent(value))
            output.append(escape(value));
    }

    /**
     * Returns whatever has accumulated so far; the page is only closed once endInterchange has
     * run.
     */
    public String getHtml(){
        return this.output.toString();
    }

    public void appendError(RecoverableSyntaxException error) {
        // Errors are written inline at the current output position, which can be inside an open
        // segment div.
        output.append("<span class='error'>").append(escape(error.getMessage())).append("</span>");
    }

    /**
     * Returns null for a null entry, so the caller adds no name.
     */
    private static String nameOf(com.melvador.edireader.dictionary.CodeEntry entry) {
        return entry == null ? null : entry.getDescription();
    }

    // EDI data is shown as text, so characters that HTML reads as markup are written as entities.
    private static String escape(String text) {
        // '&' is replaced first so the entities produced by the later replacements are not escaped
        // again; for example, "<&" becomes "&lt;&amp;".
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Attributes escaped(Attributes attributes) {
        // Works on a copy, so the parser's own attributes are left unchanged.
        org.xml.sax.helpers.AttributesImpl copy = new org.xml.sax.helpers.AttributesImpl(attributes);
        for (int i = 0; i < copy.getLength(); i++)
            copy.setValue(i, escape(copy.getValue(i)));
        return copy;
    }

}

/*
 * Holds the state and helpers for turning the SAX event stream of an EDI document into JSON text,
 * on top of LoopTracker's loop bookkeeping. The constructor stores the output Writer and fixes the
 * product edition by trying to build an ElementDictionary. readStandard records the EDI standard
 * from the document attributes, and configureDictionaries chooses the transaction, segment, loop,
 * element, code and composite dictionaries for a given standard. write is the shared output path:
 * it sends text to the Writer and clears needsComma after an opening brace, or appends a comma
 * after a closing one. startElement adds a hook for groups without attributes ahead of the normal
 * loop tracking.
 */
package com.melvador.edireader.json;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.BaseDictionary;
import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.composite.CompositeDictionary;
import com.melvador.edireader.dictionary.element.ElementDictionary;
import com.melvador.edireader.dictionary.loop.LoopDictionary;
import com.melvador.edireader.dictionary.x12.segment.SegmentDictionary;
import com.melvador.edireader.dictionary.x12.transaction.TransactionSetDictionary;
import com.melvador.edireader.dictionary.edifact.message.MessageDictionary;
import com.melvador.edireader.segmentnames.SegmentNameTable;
import com.melvador.edireader.output.ProductLevel;
import com.melvador.edireader.x12.loop.LoopTracker;
import com.melvador.edireader.util.ElementIds;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes EDI data in JSON format.
 */
public class JsonWriter extends LoopTracker {

    private boolean compact;

    protected EDIStandard standard;
    protected String componentLookupKey;
    protected boolean compositeElement;
    protected String componentKey;
    private boolean verbose;
    protected String deferredInterchangeFields;
    protected String docType;
    protected String currentKey;
    protected CodeEntry elementEntry;

    /**
     * Cleared by write whenever the last text it wrote, once trimmed, ends with an opening brace.
     */
    private boolean needsComma;
    protected int groupTransactionCount;
    protected int componentIndex;
    protected boolean writingSegment;
    protected int interchangeCount = 0;
    protected int segmentIndex;
    protected int elementIndex;
    protected int groupCount;

    protected BaseDictionary transactionDictionary;
    protected BaseDictionary segmentDictionary;
    private LoopDictionary loopDictionary;
    protected BaseDictionary elementDictionary;
    protected BaseDictionary codeDictionary;
    protected BaseDictionary compositeDictionary;

    protected String lastVersion;
    protected int repeatCount;

    /**
     * Holds ProductLevel.PREMIUM or ProductLevel.BASIC, depending on whether detectEdition could
     * construct an ElementDictionary.
     */
    private final int edition;

    protected Writer writer;
    private boolean annotated;

    /**
     * The edition is fixed at construction. In the PREMIUM case this also leaves
     * elementDictionary set to an ElementDictionary.
     */
    protected JsonWriter(Writer writer) {
        this.writer = writer;
        edition = detectEdition();
    }

    protected final boolean isAnnotated() {
        return annotated;
    }

    public final void setAnnotated(boolean annotated) {
        this.annotated = annotated;
    }

    /**
     * A dictionary is replaced only when the field is not already of the required type, so
     * repeated calls for the same standard keep the existing instances. Each construction catches
     * Throwable, so a dictionary that cannot be loaded or built leaves its field at the previous
     * value, which may be null, and the call does not fail.
     */
    protected final void configureDictionaries(EDIStandard standard) {
        switch (standard) {
            case ANSI -> {
                if (!(transactionDictionary instanceof TransactionSetDictionary))
                    try {
                        transactionDictionary = new TransactionSetDictionary();
                        new TransactionSetDictionary().getEntry("aa");
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(segmentDictionary instanceof SegmentDictionary))
                    try {
                        segmentDictionary = new SegmentDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(loopDictionary instanceof LoopDictionary))
                    try {
                        loopDictionary = new LoopDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(elementDictionary instanceof ElementDictionary))
                    try {
                        elementDictionary = new ElementDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(codeDictionary instanceof ElementCodeDictionary))
                    try {
                        codeDictionary = new ElementCodeDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(compositeDictionary instanceof CompositeDictionary))
                    try {
                        compositeDictionary = new CompositeDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
            }
            // For EDIFACT, loopDictionary is left as it was.
            case EDIFACT -> {
                if (!(transactionDictionary instanceof MessageDictionary))
                    try {
                        transactionDictionary = new MessageDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(segmentDictionary instanceof SegmentNameTable))
                    try {
                        segmentDictionary = new SegmentNameTable();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                // One shared empty dictionary serves element, code and composite lookups for
                // EDIFACT, so lookupEntry has a non-null target there.
                final NoOpDictionary noOpDictionary = new NoOpDictionary();
                elementDictionary = codeDictionary = compositeDictionary = noOpDictionary;
            }
            // Any other standard clears the dictionaries except loopDictionary.
            default -> {
                transactionDictionary = null;
                segmentDictionary = null;
                elementDictionary = null;
                codeDictionary = null;
                compositeDictionary = null;
            }
        }
    }

    /**
     * Text is placed between two double quotes exactly as given, with nothing inside changed. For
     * example, quote("ISA") gives "ISA" in quotes, and quote(null) gives just the two quote
     * characters.
     */
    public static String quote(String string) {
        return "\"" + (string == null ? "" : string) + "\"";
    }

    public final String getDocType() {
        return docType;
    }

    /**
     * Each non-null argument is written in order, and only the last non-null one is inspected
     * after trimming. If it ends with an opening brace, needsComma is cleared; if it ends with a
     * closing brace, a comma is written through a recursive call. That recursion stops because ","
     * matches neither case. For example, write("}", null) writes "}," and write() with no
     * arguments writes nothing and leaves needsComma unchanged.
     */
    public final JsonWriter write(String... text) {
        try {
            String lastText = null;
            for (String string : text) {
                if (string != null) {
                    writer.write(string);
                    lastText = string;
                }
            }
            String lastChar = lastText == null ? "" : lastText.trim();
            if (lastChar.endsWith("{"))
                needsComma = false;
            else if (lastChar.endsWith("}"))
                write(",");
            return this;
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception, so callers chaining write
            // calls need not catch it.
            throw new RuntimeException("Unable to write json output", e);
        }
    }

    /**
     * Uses elementDictionary, which is a NoOpDictionary for EDIFACT and null after an unsupported
     * standard.
     */
    protected final CodeEntry lookupEntry(String elementKey) {
        elementKey = ElementIds.normalize(elementKey);
        // The lookup goes to whatever elementDictionary holds at call time, which detectEdition or
        // configureDictionaries may have replaced.
        return elementDictionary.lookup(elementKey);
    }

    public final String getLastVersion() {
        return lastVersion;
    }

    protected final boolean isBasicEdition() {
        return edition == ProductLevel.BASIC;
    }

    /**
     * The ability to construct an ElementDictionary is taken as the sign of the premium edition.
     * Catching Throwable also covers Errors such as a class that cannot be loaded.
     */
    private int detectEdition() {
        try {
            elementDictionary = new ElementDictionary();
            return ProductLevel.PREMIUM;
        } catch (Throwable throwable) { //NOSONAR -- this is not just Exception
            return ProductLevel.BASIC;
        }
    }

    protected final boolean isCompact() {
        return compact;
    }

    public final void setCompact(boolean compact) {
        this.compact = compact;
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public final void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * A Standard attribute for which EDIStandard.fromName yields null, including a missing one,
     * stops processing with a RuntimeException.
     */
    protected final void readStandard(Attributes atts) {
        standard = EDIStandard.fromName(atts.getValue("Standard"));
        if (standard == null)
            throw new RuntimeException("X12 and EDIFACT are currently supported");
    }

    /**
     * Called when a group without attributes starts (EDIFACT without UNG), whose transactions
     * belong directly to the interchange; subclasses may override it.
     */
    protected void startTransactionList() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // The hook fires only for the group tag with zero attributes. It runs before the
        // superclass handles the same event, so a subclass sees it ahead of the loop tracking for
        // that element.
        if (xmlTags.getGroupTag().equals(localName) && atts.getLength() == 0)
            startTransactionList();
        super.startElement(uri, localName, qName, atts);
    }

    public final Writer getWriter() {
        return writer;
    }

    public final void setWriter(Writer writer) {
        this.writer = writer;
    }
}

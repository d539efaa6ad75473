package com.melvador.edireader.json;

import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.BaseDictionary;
import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.composite.CompositeDictionary;
import com.melvador.edireader.dictionary.element2.ElementDictionary;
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
    protected String rootName;
    protected boolean strict;
    protected String label;
    private boolean verbose;
    protected String currentName;
    protected String currentValue;
    protected String previousValue;
    protected CodeEntry currentRecord;

    private boolean needsComma;
    protected int nestingDepth;
    protected int itemIndex;
    protected boolean hasItems;
    protected int indentDepth = 0;
    protected int segmentIndex;
    protected int elementIndex;
    protected int elementCount;

    protected BaseDictionary envelopeHandler;
    protected BaseDictionary groupHandler;
    private LoopDictionary extraHandler;
    protected BaseDictionary transactionHandler;
    protected BaseDictionary segmentHandler;
    protected BaseDictionary elementHandler;

    protected String lastWritten;
    protected int index;

    private final int edition;

    protected Writer writer;
    private boolean enabled;

    /**
     * The edition is fixed at construction. In the PREMIUM case this also leaves
     * transactionHandler set to an ElementDictionary.
     */
    protected JsonWriter(Writer writer) {
        this.writer = writer;
        edition = detectEdition();
    }

    protected final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each dictionary is created only if the field does not already hold the right type, so
     * repeated calls reuse existing instances. A failed construction leaves the field's earlier
     * value in place.
     */
    protected final void configureHandlers(EDIStandard standard) {
        switch (standard) {
            case ANSI -> {
                if (!(envelopeHandler instanceof TransactionSetDictionary))
                    try {
                        envelopeHandler = new TransactionSetDictionary();
                        new TransactionSetDictionary().getEntry("aa");
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(groupHandler instanceof SegmentDictionary))
                    try {
                        groupHandler = new SegmentDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(extraHandler instanceof LoopDictionary))
                    try {
                        extraHandler = new LoopDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(transactionHandler instanceof ElementDictionary))
                    try {
                        transactionHandler = new ElementDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(segmentHandler instanceof ElementCodeDictionary))
                    try {
                        segmentHandler = new ElementCodeDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(elementHandler instanceof CompositeDictionary))
                    try {
                        elementHandler = new CompositeDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
            }
            // For EDIFACT, extraHandler is left as it was.
            case EDIFACT -> {
                if (!(envelopeHandler instanceof MessageDictionary))
                    try {
                        envelopeHandler = new MessageDictionary();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                if (!(groupHandler instanceof SegmentNameTable))
                    try {
                        groupHandler = new SegmentNameTable();
                    } catch (Throwable throwable) { //NOSONAR
                        // do nothing
                    }
                final NoOpHandler noOpHandler = new NoOpHandler();
                // All three fields refer to one shared instance.
                transactionHandler = segmentHandler = elementHandler = noOpHandler;
            }
            // Any other standard clears the handlers except extraHandler.
            default -> {
                envelopeHandler = null;
                groupHandler = null;
                transactionHandler = null;
                segmentHandler = null;
                elementHandler = null;
            }
        }
    }

    /**
     * A null string gives "" (two quote characters). The text is inserted unchanged, so callers
     * must supply any escaping.
     */
    public static String quote(String string) {
        return "\"" + (string == null ? "" : string) + "\"";
    }

    public final String getCurrentValue() {
        return currentValue;
    }

    /**
     * Null pieces are skipped, and only the last non-null piece decides comma handling. A closing
     * brace gets a comma written at once, and an opening brace clears needsComma.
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
            // Trimmed first so that trailing whitespace does not hide a brace. For example,
            // write("}", "\n") ends with "\n", which trims to "", so no comma is added.
            String lastChar = lastText == null ? "" : lastText.trim();
            if (lastChar.endsWith("{"))
                needsComma = false;
            else if (lastChar.endsWith("}"))
                write(",");
            return this;
        } catch (IOException e) {
            // Wrapped in an unchecked exception so that write can return this and be chained.
            throw new RuntimeException("Unable to write json output", e);
        }
    }

    /**
     * Uses transactionHandler, which is a NoOpHandler for EDIFACT and null after an unsupported
     * standard.
     */
    protected final CodeEntry lookupEntry(String elementKey) {
        elementKey = ElementIds.normalize(elementKey);
        return transactionHandler.lookup(elementKey);
    }

    public final String getLastWritten() {
        return lastWritten;
    }

    protected final boolean isBasicEdition() {
        return edition == ProductLevel.BASIC;
    }

    private int detectEdition() {
        try {
            transactionHandler = new ElementDictionary();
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

    protected final void readStandard(Attributes atts) {
        // When fromName yields no standard, parsing stops with an exception.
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

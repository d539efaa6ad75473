/*
 * Base for writers that turn EDI parse events into JSON text written to a Writer. It keeps counts
 * and flags for the current interchange, group, transaction, segment and element. It also holds
 * per-standard dictionaries used for names and for code annotations. Output goes through emit,
 * which places commas after closing braces. The edition is fixed at construction: premium when an
 * ElementDictionary can be built and basic edition is not forced.
 */
package com.melvador.edireader.common;

import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.base.AbstractDictionary;
import com.melvador.edireader.dictionary.Dictionary;
import com.melvador.edireader.dictionary.DictionaryEntry;
import com.melvador.edireader.dictionary.edifact.message.MessageDictionary;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.composite.CompositeDictionary;
import com.melvador.edireader.dictionary.element.ElementDictionary;
import com.melvador.edireader.dictionary.loop.LoopDictionary;
import com.melvador.edireader.dictionary.x12.segment.SegmentDictionary;
import com.melvador.edireader.dictionary.x12.transaction.TransactionSetDictionary;
import com.melvador.edireader.output.ProductLevel;
import com.melvador.edireader.model.DataType;
import com.melvador.edireader.util.NameConverter;
import com.melvador.edireader.util.sax.EDIReaderSAXAdapter;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

public class CommonAdapter extends EDIReaderSAXAdapter {
    /**
     * Written by emit between text ending in a closing brace and the next text that is not a
     * closing brace or bracket.
     */
    protected static final String COMMA = ",";

    /**
     * Includes a trailing space; getCodeAnnotation puts it before the code.
     */
    protected static final String COLON = ": ";
    private static final String QUOTE = "\"";
    /**
     * Static and read only at construction, so it affects adapters created after it is set, across
     * all instances.
     */
    private static boolean forcedBasicEdition;
    protected Writer writer;
    /**
     * Fixed once by determineEdition; later changes to forcedBasicEdition do not alter it.
     */
    private final int edition;
    protected int interchangeCount = 0;
    protected int groupCountInInterchange;
    protected int transactionCountInGroup;
    protected int segmentCountInSequence;
    protected int elementCountInSegment;
    protected int subElementCountInElement;
    protected boolean withinSegment;
    protected String transactionType;
    protected String elementName;
    protected int repetitionNumber;
    /**
     * When false, getCodeAnnotation always returns an empty string.
     */
    private boolean annotated;
    protected Dictionary transactionSetDictionary;
    protected Dictionary segmentDictionary;
    protected Dictionary loopDictionary;
    protected Dictionary elementDictionary;
    protected Dictionary codeDictionary;
    protected Dictionary compositeDictionary;
    protected EDIStandard ediStandard;
    protected boolean isComposite;
    protected String compositeEntryIdAssignedByStandard;
    protected String compositeEntryName;
    /**
     * Set by emit after text ending in "}", and cleared by the next non-blank text or by text
     * ending in "{".
     */
    protected boolean pendingComma;
    private boolean summarize;
    private boolean camelCase;
    protected String interchangeEndingFragment;
    protected DictionaryEntry elementDictionaryEntry;
    protected String loggableVersion;

    protected CommonAdapter(Writer writer) {
        super(new DefaultXMLTags());
        this.writer = writer;
        // Besides choosing the edition, this may already fill elementDictionary.
        edition = determineEdition();
    }

    public static void forceBasicEdition(boolean force) {
        forcedBasicEdition = force;
    }

    protected boolean isAnnotated() {
        return annotated;
    }

    public void setAnnotated(boolean annotated) {
        this.annotated = annotated;
    }

    /**
     * A dictionary is built only when its field does not already hold that type, so repeated calls
     * for one standard keep existing dictionaries and a change of standard replaces them. If
     * construction throws, the field keeps its previous value, which may be null or a dictionary
     * of the other standard.
     */
    protected void createDictionaries(EDIStandard ediStandard) {
        switch (ediStandard) {
            case ANSI:
                if (!(transactionSetDictionary instanceof TransactionSetDictionary)) {
                    try {
                        transactionSetDictionary = new TransactionSetDictionary();
                        // A second instance is queried with a throwaway key; if this throws,
                        // transactionSetDictionary still keeps the instance assigned just above.
                        new TransactionSetDictionary().getEntry("aa");  // load now, not later
                    } catch (Throwable ignored) { // No implementation
                    }
                }

                if (!(segmentDictionary instanceof SegmentDictionary)) {
                    try {
                        segmentDictionary = new SegmentDictionary();
                    } catch (Throwable ignored) { // Not available in this edition
                    }
                }

                if (!(loopDictionary instanceof LoopDictionary)) {
                    try {
                        loopDictionary = new LoopDictionary();
                    } catch (Throwable ignored) { // Not available in this edition
                    }
                }

                if (!(elementDictionary instanceof ElementDictionary)) {
                    try {
                        elementDictionary = new ElementDictionary();
                    } catch (Throwable ignored) { // Not available in this edition
                    }
                }

                if (!(codeDictionary instanceof ElementCodeDictionary)) {
                    try {
                        codeDictionary = new ElementCodeDictionary();
                    } catch (Throwable ignored) { // Not available in this edition
                    }
                }

                if (!(compositeDictionary instanceof CompositeDictionary)) {
                    try {
                        compositeDictionary = new CompositeDictionary();
                    } catch (Throwable ignored) { // Not available in this edition
                    }
                }
                break;
            case EDIFACT:
                if (!(transactionSetDictionary instanceof MessageDictionary)) {
                    try {
                        transactionSetDictionary = new MessageDictionary();
                    } catch (Throwable ignored) { // Not available in this edition
                    }
                }

                if (!(segmentDictionary instanceof com.melvador.edireader.segmentnames.SegmentNameTable)) {
                    try {
                        segmentDictionary = new com.melvador.edireader.segmentnames.SegmentNameTable();
                    } catch (Throwable ignored) { // Not available in this edition
                    }
                }

                // One anonymous dictionary reporting a null standard is shared by the element,
                // code and composite fields, so those fields are not null for EDIFACT.
                // loopDictionary is left as it was.
                Dictionary emptyDictionary = new AbstractDictionary() {
                    @Override
                    public EDIStandard getStandard() {
                        return null;
                    }
                };
                elementDictionary = codeDictionary = compositeDictionary = emptyDictionary;
                break;
            default:
                // Every dictionary except loopDictionary is cleared; loopDictionary keeps its
                // previous value.
                transactionSetDictionary = segmentDictionary =
                        elementDictionary = codeDictionary =
                                compositeDictionary = null;
                break;
        }
    }

    public static String quoted(String value) {
        // No escaping is done; a null value yields "null" inside the quotes, by Java string
        // concatenation.
        return QUOTE + value + QUOTE;
    }

    public String getTransactionType() {
        return transactionType;
    }

    protected String getCodeAnnotation(String data, DictionaryEntry dictionaryEntry) {
        String codeAnnotation = "";
        // Returns an empty string unless annotation is on, the entry exists, its type is ID, a
        // code dictionary exists and it has the key.
        if (isAnnotated() && dictionaryEntry != null) {
            String elementType = dictionaryEntry.getDataType();
            if (DataType.ID.name().equals(elementType) && codeDictionary != null) {
                String id = dictionaryEntry.getIdAssignedByStandard();
                // For example, an id of "0098" with data "85" gives key "0098|85", and a hit
                // yields ": 85 = " followed by the description.
                String key = id + "|" + data;
                DictionaryEntry codeEntry = codeDictionary.getEntry(key);
                if (codeEntry != null) {
                    String description = codeEntry.getDescription();
                    codeAnnotation = COLON + data + " = " + description;
                }
            }
        }
        return codeAnnotation;
    }

    /**
     * Null arguments are skipped, and only the last non-null string decides the comma handling;
     * with all arguments null nothing changes. After a closing brace a comma is held, and written
     * before the next text that does not begin with a closing brace or bracket.
     */
    public void emit(String... strings) {
        try {
            String lastString = null;
            for (String string : strings) {
                if (string != null) {
                    // Blank strings are written, but they neither trigger nor clear a held comma.
                    if (pendingComma && !string.isBlank()) {
                        // With a comma held, the next text "{" is written as ",{", while "]" is
                        // written without a comma; the hold is cleared either way.
                        if ("}]".indexOf(string.trim().charAt(0)) < 0)
                            writer.write(COMMA);
                        pendingComma = false;
                    }
                    writer.write(string);
                    lastString = string;
                }
            }
            // For example, emit("{", "}") ends with "}" and holds a comma; text ending in neither
            // brace leaves the flag as the loop left it.
            String trimmed = lastString == null ? "" : lastString.trim();

            if (trimmed.endsWith("{")) // suppress possible comma
                pendingComma = false;

            else if (trimmed.endsWith("}")) // hold a comma for the text after a closing brace
                pendingComma = true;

        } catch (IOException e) {
            // The checked IOException is wrapped so that emit's callers need not declare it.
            throw new RuntimeException("Unable to write json output", e);
        }
    }

    protected DictionaryEntry getDictionaryEntry(String elementName) {
        // Names are converted by NameConverter before lookup, so the dictionary is keyed in that
        // form. Without an elementDictionary, as in the basic edition, there is no entry.
        if (elementDictionary == null) return null;
        return elementDictionary.getEntry(NameConverter.withoutHyphenAndWithLeadingZero(elementName));
    }

    public String getLoggableVersion() {
        return loggableVersion;
    }

    protected boolean isBasic() {
        // The edition is decided in the constructor, so this answer does not change for an
        // instance.
        return edition == ProductLevel.BASIC;
    }

    private int determineEdition() {
        if (forcedBasicEdition)
            return ProductLevel.BASIC;

        try {
            // A successful construction also stores the dictionary, so element lookups work before
            // createDictionaries runs; any Throwable, such as a missing class, means the basic
            // edition.
            elementDictionary = new ElementDictionary();
            return ProductLevel.PREMIUM;
        } catch (Throwable ignored) {
            return ProductLevel.BASIC;
        }
    }

    protected boolean isSummarize() {
        return summarize;
    }

    public void setSummarize(boolean summarize) {
        this.summarize = summarize;
    }

    public boolean isCamelCase() {
        return camelCase;
    }

    public void setCamelCase(boolean camelCase) {
        this.camelCase = camelCase;
    }

    protected void identifyStandard(Attributes attributes) {
        // Anything that select does not map to a standard ends parsing with the exception below.
        ediStandard = EDIStandard.select(attributes.getValue("Standard"));

        if (ediStandard == null) {  // valid standard is REQUIRED
            throw new RuntimeException("X12 and EDIFACT are currently supported");
        }
    }

    public Writer getWriter() {
        return writer;
    }

    public void setWriter(Writer writer) {
        // Later emits go to the new writer, and pendingComma is kept, so a held comma is written
        // there first.
        this.writer = writer;
    }
}

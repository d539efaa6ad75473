package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.DictionaryLookup;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.composite.CompositeDictionary;
import com.melvador.edireader.dictionary.element2.ElementDictionary;
import com.melvador.edireader.dictionary.x12.segment.SegmentDictionary;
import com.melvador.edireader.segmentnames.SegmentNameTable;
import com.melvador.edireader.util.sax.EDIReaderSAXAdapter;

import org.xml.sax.Attributes;

import static com.melvador.edireader.util.Strings.hasText;
import static com.melvador.edireader.util.Strings.zeroPad;

/**
 * DescriptionFilter adds description attributes to transactions,
 * segments, loops and elements, and code descriptions to values,
 * using the dictionaries of the interchange's standard.
 */
public final class DescriptionFilter extends EDIReaderSAXAdapter
{
    /**
     * Used for segment Ids; which dictionary it holds depends on the interchange's standard.
     */
    private DictionaryLookup elementDictionary;
    private ElementDictionary loopDictionary;
    private CompositeDictionary compositeDictionary;
    private ElementCodeDictionary codeDictionary;

    private Attributes loopAttributes;
    private String loopId;

    private Attributes elementAttributes;
    private String elementSequence;

    public DescriptionFilter()
    {
        super(new DefaultXMLTags());
    }


    /**
     * Picks the dictionaries from the Standard attribute. EDIFACT sets only segment names and
     * clears the others, so loop, composite and code lookups are skipped. Other standards leave
     * every field as it was.
     */
    @Override
    protected final void beginInterchange(int charCount, int segmentCharCount, Attributes atts)
    {
        EDIStandard standard;
        standard = EDIStandard.fromName(atts.getValue("Standard"));
        switch (standard) {
            case ANSI:
                elementDictionary = new SegmentDictionary();
                loopDictionary = new ElementDictionary();
                compositeDictionary = new CompositeDictionary();
                codeDictionary = new ElementCodeDictionary();
                break;
            case EDIFACT:
                elementDictionary = new SegmentNameTable();
                loopDictionary = null;
                compositeDictionary = null;
                codeDictionary = null;
                break;
        }
    }

    @Override
    protected final void beginDocument(int charCount, int segmentCharCount, Attributes atts)
    {
        // Every transaction gets the same fixed description text.
        addDescription(atts, "Description", "descriptive title of this document");
    }

    @Override
    protected final void beginAnotherSegment(Attributes atts)
    {
        final String id;
        id = atts.getValue("Id");

        CodeEntry entry;
        entry = elementDictionary.find(id);
        // A segment Id with no entry gets no Description.
        if (entry == null)
            return;

        addDescription(atts, "Description", entry.getDescription());
    }

    @Override
    protected final void beginSegmentElement(Attributes atts)
    {
        // Kept even when no description is found, so that endSegment can still add a code
        // description to these attributes.
        this.loopAttributes = atts;

        if (loopDictionary == null)
            return; // no loop descriptions if the interchange has no loop dictionary
        final String id;
        id = atts.getValue("Id");

        CodeEntry entry;
        entry = loopDictionary.find(id);
        if (entry == null)
            return;

        addDescription(atts, "Description", entry.getDescription());
        // The entry's code becomes the prefix for the composite and code lookups that follow.
        loopId = entry.getCode();
    }

    @Override
    protected final void endSegmentElement(String tag)
    {
        // Both values are consumed once and cleared before any lookup, so they never carry over to
        // the next segment.
        final Attributes atts = this.loopAttributes;
        this.loopAttributes = null;

        final String loop = this.loopId;
        this.loopId = null;

        if (codeDictionary == null || !hasText(tag))
            return;

        // For example, loop "2000" and tag "HL" give the key "2000|HL".
        final String lookup = loop + '|' + tag;

        final CodeEntry entry;
        entry = codeDictionary.find(lookup);
        if (entry == null)
            return;

        addDescription(atts, "CodeDescription", entry.getDescription());
    }

    @Override
    protected final void beginSegmentSubElement(Attributes atts)
    {
        this.elementAttributes = atts;

        // Without a composite dictionary or a loop code, no description is added and
        // elementSequence stays unset.
        if (compositeDictionary == null || loopId == null)
            return;
        final String sequence = atts.getValue("Sequence");
        if (!hasText(sequence))
            return;

        final String lookup;
        // For example, loopId "2000" and Sequence "01" give "2000|01".
        lookup = loopId + '|' + zeroPad(sequence, 2);

        final CodeEntry entry;
        entry = compositeDictionary.find(lookup);
        if (entry == null)
            return;

        // This code prefixes the code lookup for the element's value in endElement.
        this.elementSequence = entry.getCode();
        addDescription(atts, "Description", entry.getDescription());
    }

    @Override
    protected final void endSegmentSubElement(String value)
    {
        final Attributes atts = this.elementAttributes;
        this.elementAttributes = null;

        // Consumed once and cleared, so a later element without its own composite entry gets no
        // code description.
        final String sequence = this.elementSequence;
        this.elementSequence = null;

        if (codeDictionary == null || !hasText(value))
            return;

        // For example, sequence "98" and value "Y" give "98|Y".
        final String lookup = sequence + '|' + value;

        final CodeEntry entry;
        entry = codeDictionary.find(lookup);
        if (entry == null)
            return;

        addDescription(atts, "CodeDescription", entry.getDescription());
    }

    /**
     * Adds an attribute to the given attributes, if they are Attributes2.
     * @param atts      the attributes to extend
     * @param name      the name of the new attribute
     * @param value     the value of the new attribute
     */
    private static void addDescription(Attributes atts, String name, String value)
    {
        // Attributes of any other type are left unchanged, without notice.
        if (atts instanceof EDIAttributes) {
            final EDIAttributes atts2;
            atts2 = (EDIAttributes) atts;

            atts2.addCDATA(name, value);
        }
    }
}

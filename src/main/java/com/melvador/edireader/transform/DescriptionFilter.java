package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.DefaultXMLTags;
import com.melvador.edireader.EDIStandard;
import com.melvador.edireader.dictionary.CodeEntry;
import com.melvador.edireader.dictionary.DictionaryLookup;
import com.melvador.edireader.dictionary.element.ElementCodeDictionary;
import com.melvador.edireader.dictionary.composite.CompositeDictionary;
import com.melvador.edireader.dictionary.element.ElementDictionary;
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
    private DictionaryLookup segmentDictionary;
    private ElementDictionary elementDictionary;
    private CompositeDictionary compositeDictionary;
    private ElementCodeDictionary codeDictionary;

    private Attributes elementAttributes;
    private String elementCode;

    private Attributes subelementAttributes;
    private String elementSequence;

    public DescriptionFilter()
    {
        super(new DefaultXMLTags());
    }


    /**
     * Picks the dictionaries from the Standard attribute. EDIFACT sets only segment names and
     * clears the others, so element, composite and code lookups are skipped. Other standards leave
     * every field as it was.
     */
    @Override
    protected final void beginInterchange(int charCount, int segmentCharCount, Attributes atts)
    {
        EDIStandard standard;
        standard = EDIStandard.fromName(atts.getValue("Standard"));
        switch (standard) {
            case ANSI:
                segmentDictionary = new SegmentDictionary();
                elementDictionary = new ElementDictionary();
                compositeDictionary = new CompositeDictionary();
                codeDictionary = new ElementCodeDictionary();
                break;
            case EDIFACT:
                segmentDictionary = new SegmentNameTable();
                elementDictionary = null;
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
        entry = segmentDictionary.find(id);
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
        this.elementAttributes = atts;

        if (elementDictionary == null)
            return; // no element descriptions if the interchange has no element dictionary
        final String id;
        id = atts.getValue("Id");

        CodeEntry entry;
        entry = elementDictionary.find(id);
        if (entry == null)
            return;

        addDescription(atts, "Description", entry.getDescription());
        // The entry's code becomes the prefix for the composite and code lookups that follow.
        elementCode = entry.getCode();
    }

    @Override
    protected final void endSegmentElement(String tag)
    {
        // Both values are consumed once and cleared before any lookup, so they never carry over to
        // the next segment.
        final Attributes atts = this.elementAttributes;
        this.elementAttributes = null;

        final String codePrefix = this.elementCode;
        this.elementCode = null;

        if (codeDictionary == null || !hasText(tag))
            return;

        // For example, codePrefix "2000" and tag "HL" give the key "2000|HL".
        final String lookup = codePrefix + '|' + tag;

        final CodeEntry entry;
        entry = codeDictionary.find(lookup);
        if (entry == null)
            return;

        addDescription(atts, "CodeDescription", entry.getDescription());
    }

    @Override
    protected final void beginSegmentSubElement(Attributes atts)
    {
        this.subelementAttributes = atts;

        // Without a composite dictionary or an element code, no description is added and
        // elementSequence stays unset.
        if (compositeDictionary == null || elementCode == null)
            return;
        final String sequence = atts.getValue("Sequence");
        if (!hasText(sequence))
            return;

        final String lookup;
        // For example, elementCode "2000" and Sequence "01" give "2000|01".
        lookup = elementCode + '|' + zeroPad(sequence, 2);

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
        final Attributes atts = this.subelementAttributes;
        this.subelementAttributes = null;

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

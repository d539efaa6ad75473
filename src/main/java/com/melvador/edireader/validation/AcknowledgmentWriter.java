/*
 * Builds an acknowledgment in three steps: it parses an EDI template into a DOM document, lets a
 * subclass rewrite that document for a list of errors in populate, and writes the result through
 * an EDIWriter to the configured Writer. Syntax details come from the template, or from an
 * EnvelopeSpecification when one is set. The accepted-code set decides, through isAccepted, which
 * messages subclasses treat as accepted rather than rejected. setElementTexts lets subclasses fill
 * the leading elements of a segment.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.support.ParseHandler;
import com.melvador.edireader.util.dom.ElementQueries;
import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;
import com.melvador.ediwriter.envelope.EnvelopeSpecification;

import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public abstract class AcknowledgmentWriter implements AcknowledgmentConfig
{
    private final SegmentGroups spec;
    private Writer writer;
    private String template;
    private EnvelopeSpecification envelopeSpec;
    private Set acceptedCodes;

    public AcknowledgmentWriter(SegmentGroups spec)
    {
        this.spec = spec;
    }

    public final void setWriter(Writer writer)
    {
        this.writer = writer;
    }

    public final SegmentGroups getSpec()
    {
        return spec;
    }

    public final void setTemplate(String template)
    {
        this.template = template;
    }

    public final void setEnvelopeSpec(EnvelopeSpecification envelopeSpec)
    {
        this.envelopeSpec = envelopeSpec;
    }

    protected static String nullToEmpty(String string)
    {
        return string == null ? "" : string;
    }

    @SneakyThrows
    public final void generate(List errors)
    {
        // At least one source of syntax details must be configured before generating.
        if ((null == template) && (null == envelopeSpec))
        {
            throw new IllegalArgumentException("Either an EDI template or an EnvelopeSpecification must be configured for syntax details of the acknowledgment.");
        }

        if (null == writer) throw new IllegalArgumentException("Output Writer not set");

        // The template is parsed once, and the same DOM goes to populate and then to the writer,
        // so whatever populate edits is what gets written.
        Document document = ElementQueries.getParser().parse(new StringReader(template), new ParseHandler());
        populate(document, errors);

        final EDIWriter ediWriter;
        if (envelopeSpec == null)
        {
            // Syntax details come from the template itself
            ediWriter = EDIWriterFactory.createEDIWriter(new InputSource(new StringReader(template)));
            ediWriter.setDocument(document);
        }
        else
        {
            // Syntax details come from the envelope specification
            ediWriter = EDIWriterFactory.createEDIWriter(document);
            ediWriter.setEnvelopeSpecification(envelopeSpec);
        }

        // The writer is flushed and closed here, so each call needs a fresh Writer.
        ediWriter.write(writer);
        writer.flush();
        writer.close();
    }

    protected abstract void populate(Document document, List errors);

    /**
     * Fills the first four element children in document order with the given values. A null value
     * or a missing child leaves that slot unchanged, so on a segment with three elements value4 is
     * ignored. Throws when the segment has no element children.
     */
    protected static void setElementTexts(Element segment, String value1, String value2, String value3, String value4)
    {
        List elements = ElementQueries.getChildElements(segment, "element");
        if (elements.isEmpty()) throw new RuntimeException("Unable to find elements in cloned segment");

        Iterator iterator = elements.iterator();
        Element element1 = null;
        Element element2 = null;
        Element element3 = null;
        Element element4 = null;
        if (iterator.hasNext()) element1 = (Element) iterator.next();
        if (iterator.hasNext()) element2 = (Element) iterator.next();
        if (iterator.hasNext()) element3 = (Element) iterator.next();
        if (iterator.hasNext()) element4 = (Element) iterator.next();
        if (value1 != null && element1 != null) element1.setTextContent(value1);
        if (value2 != null && element2 != null) element2.setTextContent(value2);
        if (value3 != null && element3 != null) element3.setTextContent(value3);
        if (value4 != null && element4 != null) element4.setTextContent(value4);
    }

    public final void setAcceptedCodes(Set codes)
    {
        acceptedCodes = codes;
    }

    /**
     * A null code set means no message counts as accepted; otherwise the message's category must
     * be in the set.
     */
    public final boolean isAccepted(SegmentBase message)
    {
        if (acceptedCodes == null) return false;
        return acceptedCodes.contains(message.getCategory());
    }
}

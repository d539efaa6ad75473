/*
 * Fills a 997 template for a list of errors. It first stamps a fresh interchange control number,
 * then finds the template's AK5 segments, one per transaction in order, and its AK9 summary. Each
 * error then marks its transaction's AK5 with E or R. It also gets an AK3, plus an AK4 for element
 * errors, both copied from the AK9 and inserted before that AK5. Finally the AK9 gets an overall
 * code and the count of transactions that were not rejected.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.util.Strings;
import com.melvador.edireader.util.dom.ElementQueries;
import com.melvador.edireader.util.dom.NodeUtils;
import com.melvador.edireader.error.element.ElementError;
import com.melvador.edireader.error.segment.SegmentDataError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class FunctionalAcknowledgment extends AcknowledgmentWriter
{
    public FunctionalAcknowledgment(SegmentGroups spec)
    {
        super(spec);
    }

    /**
     * Re-write the 997 template to report the given errors.
     */
    protected void populate(Document document, List errors)
    {
        // With no errors the template is written unchanged.
        if (errors==null || errors.isEmpty()) return;

        setControlNumber(document);

        // colAK2 receives the AK5 segments in template order, so index n-1 belongs to transaction
        // n. The returned AK9 is both the summary and the model for inserted segments.
        List colAK2 = new ArrayList();
        Element colAK5 = collectSegments("AK5", colAK2, document);

        processMessages(errors, colAK2, colAK5, "AK3", "AK4");
    }


    /**
     * Mark each message's segment as accepted or rejected, insert segments
     * describing its error, and set the overall code on the summary segment.
     */
    protected final void processMessages(List messages, List colAK2, Element colAK5, String ak3Name, String ak4Name)
    {
        // aggregateCode starts null and is set to R by an error that has no transaction; the
        // summary logic below may override it.
        String aggregateCode = null;
        boolean isError = false;
        // Rejected transaction numbers go in a set, so several errors in one transaction count as
        // one rejection.
        Set rejects = new HashSet();
        for (Object message1 : messages)
        {
            final SegmentBase message = (SegmentBase) message1;
            final int transNum = message.getTransactionNumber();
            // Errors numbered zero or below get no AK3 or AK4.
            if (transNum <= 0)
            {
                // not tied to a transaction
                aggregateCode = "R";
                continue;
            }
            // Transaction numbers start at 1, and a number beyond the count of AK5 segments makes
            // get throw IndexOutOfBoundsException.
            final Element ak2 = (Element) colAK2.get(transNum - 1);
            // An accepted category marks the transaction E and only flags the summary; otherwise
            // the transaction is recorded as rejected and marked R. A later error can rewrite the
            // same AK5's code.
            if (isAccepted(message))
            {
                setElementTexts(ak2, "E", null, null, null);
                isError = true;
            }
            else
            {
                rejects.add(transNum);
                setElementTexts(ak2, "R", null, null, null);
            }
            // The AK3 is a deep copy of the AK9, so it carries the AK9's elements and can hold
            // only as many values as those. Inserting each copy just before the AK5 keeps the
            // order AK3, then AK4, then AK5.
            final Element ak3 = cloneSegmentBefore(ak3Name, colAK5, ak2);
            // A message that is neither a segment error nor ignorable is taken to be an element
            // error and cast to one.
            if (!message.isError() && !message.isIgnorable())
            {
                // Element error: one segment for its segment and one for the element
                final ElementError error = (ElementError) message;
                // Wrapping the element error in a SegmentDataError supplies the segment name,
                // position and code for the AK3; its third element is left empty.
                final SegmentBase segErr = new SegmentDataError(error);
                setElementTexts(ak3, segErr.getName(), String.valueOf(segErr.getPosition()), "", segErr.getCode());
                final Element ak4 = cloneSegmentBefore(ak4Name, colAK5, ak2);
                String value1 = null;
                final Element elem4_1 = ElementQueries.getFirstChildElement(ak4, "element");
                // The copied first element is renamed, for example to AK401, since it came from
                // the AK9.
                elem4_1.setAttribute("Id", ak4Name + "01");
                // A positive repetition index is written as a composite. For element index 3 and
                // repetition index 2, the first element gets a child with Sequence 1 holding 3 and
                // a child with Sequence 2 holding 2. value1 stays null, so setElementTexts leaves
                // that element alone.
                if (error.getRepetitionIndex() > 0)
                {
                    // The error lies within a composite: element and component go in sub-elements
                    Element elem4_2, elem4_3;
                    // Both copies are taken before the Composite attribute is set, so the children
                    // do not carry it.
                    elem4_2 = (Element) elem4_1.cloneNode(true);
                    elem4_3 = (Element) elem4_1.cloneNode(true);
                    elem4_1.setAttribute("Composite", "yes");

                    elem4_2.setAttribute("Sequence", "1");
                    elem4_2.setTextContent(String.valueOf(error.getElementIndex()));
                    elem4_1.appendChild(elem4_2);

                    elem4_3.setAttribute("Sequence", "2");
                    elem4_3.setTextContent(String.valueOf(error.getRepetitionIndex()));
                    elem4_1.appendChild(elem4_3);
                }
                else
                {
                    value1 = String.valueOf(error.getElementIndex());
                }
                // A missing reference or element value becomes an empty string, so those AK4 slots
                // are cleared rather than keeping text copied from the AK9.
                final String value2 = nullToEmpty(error.getReference());
                final String value3 = error.getCode();
                final String value4 = nullToEmpty(error.getElementValue());
                setElementTexts(ak4, value1, value2, value3, value4);
                // The AK3 is already filled, so the segment-level step below is skipped.
                continue;
            }
            // Segment-level errors fill only the AK3, using the message's own name, position and
            // code.
            setElementTexts(ak3, message.getName(), String.valueOf(message.getPosition()), "", message.getCode());
        }
        // Determine the overall code
        final int errorCount = rejects.size();
        final int transCount = colAK2.size();
        if (errorCount > 0)
        {
            aggregateCode = errorCount >= transCount ? "R" : "P";
        }
        else if (isError)
        {
            aggregateCode = "E";
        }
        // Only the first and fourth AK9 elements change: the code and the number of transactions
        // not rejected.
        setElementTexts(colAK5, aggregateCode, null, null, String.valueOf(transCount - errorCount));
    }

    /**
     * Walks the sibling segments from the first one under interchange/group/transaction, skipping
     * non-element nodes and stopping at the first AK9, so named segments after it are not
     * collected. Throws with the template text when no named segment or no AK9 is found.
     */
    protected static Element collectSegments(String name, List colAK2, Document document)
    {
        Node node = positionOnFirstSegment(document);

        // Collect the named segments up to the AK9 segment, which is returned
        Element elemAK9 = null;
        do
        {
            if (node instanceof Element)
            {
                final Element element = (Element) node;
                final String id = element.getAttribute("Id");
                if ("AK9".equals(id))
                {
                    elemAK9 = element;
                    break;
                }
                if (name.equals(id)) colAK2.add(element);
            }
            node = node.getNextSibling();
        } while (node != null);

        if (colAK2.isEmpty())
            throw new RuntimeException("Unable to find the " + name + " segments in 997 template: " + NodeUtils.asText(document));
        if (elemAK9 == null)
            throw new RuntimeException("Unable to find the AK9 segment in 997 template: " + NodeUtils.asText(document));

        return elemAK9;
    }

    private static Node positionOnFirstSegment(Document document)
    {
        final String fail = "Unable to position on first segment in 997 template";
        // Any failure in the path lookup, including the null check below, is reported as the same
        // RuntimeException with the template's text.
        try
        {
            // Locate the first segment in the template
            final Element segment = ElementQueries.findByPath(document.getDocumentElement(), new String[]{"interchange", "group", "transaction", "segment"});
            if (segment == null) throw new RuntimeException(fail + ": " + NodeUtils.asText(document));
            return segment;
        }
        catch (Exception e)
        {
            throw new RuntimeException(fail + ": " + NodeUtils.asText(document));
        }
    }

    /**
     * The copy is deep, so the model's elements and their text come along.
     */
    private static Element cloneSegmentBefore(String id, Element element, Element ak2)
    {
        // Insert a renamed copy of the model segment before the given segment
        Element clone = (Element) element.cloneNode(true);
        clone.setAttribute("Id", id);
        ak2.getParentNode().insertBefore(clone, ak2);
        return clone;
    }

    protected static void setControlNumber(Document document)
    {
        final String fail = "Unable to position on interchange in 997 template";
        final Element interchange;
        try
        {
            interchange = ElementQueries.findByPath(document.getDocumentElement(), new String[]{"interchange"});
            if (interchange == null) throw new RuntimeException(fail);
        }
        catch (Exception e)
        {
            throw new RuntimeException(fail);
        }

        // Reset the interchange control number
        final String control = Strings.formatNumber((int) (System.currentTimeMillis() % 1000000000L), 9);
        // The number is the current time in milliseconds modulo 1,000,000,000, so it fits an int.
        // For 1234567890123 ms it is 567890123, formatted to width 9 by Strings.formatNumber.
        // Calls within the same millisecond get the same value.
        interchange.setAttribute("Control", control);
    }
}

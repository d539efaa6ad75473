package com.melvador.edireader.transform;

import java.util.Stack;

import com.melvador.edireader.format.JsonAdapter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

import static com.melvador.edireader.util.ElementIds.baseId;
import static com.melvador.edireader.util.Strings.hasText;

/**
 * LoopHierarchyFilter keeps HL loops that carry a qualifier open
 * after their end tag, so that following loops nest within them,
 * until a loop with an equal or lower qualifier or the end of the
 * transaction closes them.
 */
public final class LoopHierarchyFilter extends XMLFilterImpl
{
    /**
     * Holds LoopLevel entries, with the innermost loop on top.
     */
    private final Stack loopStack = new Stack();

    public LoopHierarchyFilter()
    {
        super();
    }

    public LoopHierarchyFilter(JsonAdapter adapter)
    {
        super();

        this.setContentHandler(adapter);
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
    {
        if ("loop".equals(localName)) {
            final String loopName = atts.getValue("Id");
            // The level is recorded under the base Id, and the end tag tests this name for an HL
            // prefix.
            final String baseName = baseId(loopName, '-');

            final String qualifier;
            qualifier = atts.getValue("Qual");

            if (hasText(qualifier)) {
                // Append the qualifier to the loop's Id.
                final int index = atts.getIndex("Id");
                if (index >= 0) {
                    // atts must be an AttributesImpl. The Id is changed in place, so "HL" with
                    // Qual "20" reaches downstream as "HL20".
                    final AttributesImpl editable = (AttributesImpl) atts;
                    editable.setValue(index, loopName + qualifier);
                }
            }

            LoopLevel peek;
            // Only closed levels on top are examined; an open loop on top means the new loop nests
            // at once.
            while (!loopStack.isEmpty() && (peek = (LoopLevel) loopStack.peek()).isClosed()) {
                boolean acceptLoop = true;
                // A loop without a qualifier always nests inside the closed level on top.
                if (hasText(qualifier)) {
                    final int compare;
                    // Plain string comparison: "20" before "22" nests, while an equal or greater
                    // qualifier closes the held level.
                    compare = peek.getQualifier().compareTo(qualifier);
                    acceptLoop = compare < 0;
                }
                if (acceptLoop)
                    break; // nest the new loop inside the open one

                loopStack.pop();
                // The end tag withheld earlier is emitted now, before the new loop starts.
                endLoop();
            }
            // Pushed only after the outer levels have closed, so the stack matches the nesting
            // sent downstream.
            loopStack.push(new LoopLevel(baseName, qualifier));
        }
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public final void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        if ("loop".equals(localName)) {
            LoopLevel level;
            // Expects the matching start to have pushed a level; an empty stack throws
            // EmptyStackException.
            level = (LoopLevel) loopStack.peek();
            // A qualified HL loop stays on the stack, and its end tag is withheld until a later
            // loop or the transaction end closes it.
            if (level.getName().startsWith("HL") && hasText(level.getQualifier())) {
                level.setClosed(true);
                return;
            }
            loopStack.pop();
        } else if ("transaction".equals(localName)) {
            // Close every loop still open at the end of the transaction.
            while (!loopStack.isEmpty()) {
                loopStack.pop();
                endLoop();
            }
        }
        super.endElement(uri, localName, qName);
    }

    private void endLoop()
            throws SAXException
    {
        // The synthetic end tag has an empty namespace URI.
        super.endElement("", "loop", "loop");
    }
}

package com.melvador.edireader.adapter;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Nests the HL loops of a transaction, which the reader gives as siblings: the end of an HL loop
 * that has a qualifier is held back, so that the loops after it nest inside it, until an HL loop
 * with an equal or lower qualifier, or the end of the enclosing loop or transaction, closes it.
 * Qualifiers are compared as text, so "B" (subscriber) nests in "A" (billing provider) and "C"
 * in "B".
 */
public class HierarchicalLoopNester extends XMLFilterImpl {

    /**
     * A loop open downstream.
     */
    private static class Level {
        /**
         * The qualifier of an HL loop, else null.
         */
        final String qualifier;
        /**
         * True once the loop has ended in the input while its end is held back.
         */
        boolean held;

        Level(String qualifier) {
            this.qualifier = qualifier;
        }
    }

    /**
     * Innermost first.
     */
    private final Deque<Level> levels = new ArrayDeque<>();

    public HierarchicalLoopNester(ContentHandler downstream) {
        setContentHandler(downstream);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if ("loop".equals(localName)) {
            final String id = atts.getValue("Id");
            String qualifier = atts.getValue("Qual");
            if (id == null || !id.startsWith("HL") || qualifier == null || qualifier.isEmpty())
                qualifier = null;
            // A loop other than a qualified HL loop nests in the held loop.
            while (qualifier != null && !levels.isEmpty() && levels.peek().held && levels.peek().qualifier.compareTo(qualifier) >= 0)
                closeHeldLoop();
            levels.push(new Level(qualifier));
        } else if ("transaction".equals(localName)) {
            levels.clear();
        }
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("loop".equals(localName) || "transaction".equals(localName)) {
            // Loops held inside the one ending end before it.
            while (!levels.isEmpty() && levels.peek().held)
                closeHeldLoop();
            if ("loop".equals(localName)) {
                final Level level = levels.peek();
                if (level.qualifier != null) {
                    level.held = true;
                    return;
                }
                levels.pop();
            }
        }
        super.endElement(uri, localName, qName);
    }

    private void closeHeldLoop() throws SAXException {
        levels.pop();
        super.endElement("", "loop", "loop");
    }
}

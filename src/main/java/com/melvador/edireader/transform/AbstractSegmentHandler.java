package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.util.handler.ValueSink;

import static com.melvador.edireader.util.Strings.hasText;

/**
 * Base class for handlers that assign sequence letters and
 * write qualifiers into the enclosing loop.
 */
public abstract class AbstractSegmentHandler
{
    /**
     * Destination for every qualifier and level code this handler writes; it is fixed at
     * construction.
     */
    protected final ValueSink writer;
    protected SequenceCounter sequences;
    protected String lastCode;
    protected String lastValue;
    protected String lastName;
    protected String qualifier;
    protected String sequence;

    public AbstractSegmentHandler(ValueSink writer)
    {
        this.sequences = new SequenceCounter();
        this.writer = writer;
    }

    /**
     * Called when a tag starts.
     *
     * @param name   the tag name, such as 'loop', 'segment' or 'element'
     * @param text   the text of the tag
     * @param atts   the attributes provided for the tag
     */
    public abstract void handleElement(String name, String text, EDIAttributes atts);

    /**
     * Called when a tag ends.
     * @param name   the tag name
     */
    public abstract void endElement(String name);

    /**
     * Advances the sequence letter, starting at A.
     */
    protected final void advanceSequence()
    {
        // A null sequence means no letter has been handed out yet, so the first call yields A.
        if (sequence == null)
            sequence = "A";
        else
        {
            char c = sequence.charAt(0);
            // The next letter is the next char value of the first character only, e.g. "A" gives
            // "B".
            sequence = String.valueOf((char) ++c);
        }
    }

    /**
     * Writes the given qualifier to the Qual attribute of the enclosing loop.
     * @param qualifier the qualifier to write
     */
    protected final void writeQualifier(String qualifier)
    {
        // Only a RuntimeException is caught, so the handler keeps going after a failed write.
        try {
            writer.write("loop", "Qual", qualifier);
        } catch (RuntimeException ex) {
            // a qualifier that cannot be written is skipped
        }
    }

    /**
     * Writes the given code to the HierarchicalLevelCode attribute of the
     * enclosing loop, if the code has text.
     * @param code the hierarchical level code
     */
    protected final void writeHierarchicalLevel(String code)
    {
        // A code without text writes nothing at all.
        if (!hasText(code))
            return;
        try {
            writer.write("loop", "HierarchicalLevelCode", code);
        } catch (RuntimeException ex) {
            // a code that cannot be written is skipped
        }

    }
}

package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.util.handler.ValueSink;

/**
 * Gives each N1 segment the next sequence letter as the qualifier of
 * its loop. An ENT segment restarts the sequence, and its ENT02 value
 * (2L or 2J) selects the qualifier written to the following loops.
 */
public final class N1Handler extends AbstractSegmentHandler
{
    /**
     * Set by an ENT segment and cleared at the start of any segment, so only that ENT's elements
     * are read.
     */
    private boolean inEnt;

    public N1Handler(ValueSink writer)
    {
        super(writer);
    }

    @Override
    public final void handleElement(String name, String text, EDIAttributes atts)
    {
        // Once ENT02 has set a qualifier, every later loop start receives it until the next ENT.
        if ("loop".equals(name) && qualifier != null) {
            writeQualifier(qualifier);
        } else if ("segment".equals(name)) {
            String code;
            code = atts.getValue("Id");
            inEnt = false;
            if ("N1".equals(code)) {
                advanceSequence();
                writeQualifier(sequence);
            } else if ("ENT".equals(code)) {
                // ENT restarts the letters and drops the qualifier and the remembered ENT02 value.
                sequence = null;
                qualifier = null;
                inEnt = true;

                lastValue = null;
                lastCode = null;
            }
        } else if (inEnt && "element".equals(name)) {
            String elementId;
            elementId = atts.getValue("Id");

            if ("ENT02".equals(elementId)) {
                // Remembered until endElement maps it to a qualifier.
                lastValue = text;
            }
        }
    }

    @Override
    public final void endElement(String name)
    {
        // Any ENT02 value other than 2L or 2J leaves the qualifier null, and nothing is written.
        if (inEnt && "segment".equals(name)) {
            if ("2L".equals(lastValue))
                qualifier = "A";
            else if ("2J".equals(lastValue))
                qualifier = "B";

            if (qualifier != null)
                writeQualifier(qualifier);
        }
    }
}

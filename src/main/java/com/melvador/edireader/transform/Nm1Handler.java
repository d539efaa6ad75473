package com.melvador.edireader.transform;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.util.handler.ValueSink;

/**
 * Gives each NM1 segment the next sequence letter as the qualifier
 * of its loop; an LX segment restarts the sequence.
 */
public final class Nm1Handler extends AbstractSegmentHandler
{
    public Nm1Handler(ValueSink writer)
    {
        super(writer);
    }

    @Override
    public final void handleElement(String name, String text, EDIAttributes atts)
    {
        if ("segment".equals(name)) {
            String code;
            code = atts.getValue("Id");
            // The first NM1 after the start or after an LX gets A, the next B, and so on. An LX
            // resets the sequence so the next NM1 starts at A again.
            if ("NM1".equals(code)) {
                advanceSequence();

                // The sequence is written out as the enclosing loop's "Qual".
                writeQualifier(sequence);
            } else if ("LX".equals(code))
                sequence = null;
        }
    }

    /**
     * Nothing is needed at the end of a segment.
     */
    @Override
    public final void endElement(String name)
    {
    }
}

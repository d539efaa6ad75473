/*
 * Writes U as the Qual of the enclosing transaction when the element with Id BHT06 has the text
 * NO.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.util.handler.ValueSink;

import org.xml.sax.Attributes;

/**
 * Sets the transaction's qualifier to U when BHT06 is NO.
 */
public final class BhtHandler extends HlLoopHandler
{
    public BhtHandler(ValueSink writer)
    {
        super(writer);
    }

    @Override
    protected final void onBhtElement(String text, Attributes atts)
    {
        // Both tests must pass; any other element or value writes nothing.
        if ("BHT06".equals(atts.getValue("Id")))
            if ("NO".equals(text))
                writer.write("transaction", "Qual", "U");
    }
}

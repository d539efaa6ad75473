package com.melvador.edireader.adapter;

import com.melvador.edireader.transform.SequenceCounter;
import com.melvador.edireader.util.sax.QueuedContentHandler;

import org.xml.sax.Attributes;

/**
 * Base of the delegates to which HipaaAdapter passes each element of a transaction, so that they
 * can give the loops of the transaction their qualifiers.
 */
public abstract class AbstractHipaaAdapterDelegate {

    /**
     * Takes the qualifiers, as attributes of the loops still held in its queue.
     */
    protected final QueuedContentHandler parent;
    protected SequenceCounter hlLoopNamer;
    protected String hl01;
    protected String hl02;
    protected String hlLoopQualifier;

    protected AbstractHipaaAdapterDelegate(QueuedContentHandler parent) {
        this.parent = parent;
        hlLoopNamer = new SequenceCounter();
    }

    /**
     * Called when an element starts, with its text (null when it has none).
     */
    public abstract void start(String uri, String localName, String data, Attributes attributes);

    /**
     * Called when an element ends.
     */
    public abstract void end(String uri, String localName);

    /**
     * Sets the qualifier of the innermost open loop; nothing is set when no loop is open.
     */
    protected void addLoopQualifier(String qualifier) {
        parent.addAttribute("loop", "Qual", qualifier);
    }
}

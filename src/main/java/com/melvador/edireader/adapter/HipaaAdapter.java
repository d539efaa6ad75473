package com.melvador.edireader.adapter;

import com.melvador.edireader.EDIAttributes;
import com.melvador.edireader.tokenizer.Tokenizer;
import com.melvador.edireader.transform.TwoKeyTable;
import com.melvador.edireader.util.sax.ContextAwareSaxAdapter;
import com.melvador.edireader.util.sax.QueuedContentHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Passes the events of an EDIReader on to an output handler, giving the loops of HIPAA
 * transactions their qualifiers on the way: the events of each transaction are held until it ends,
 * while a delegate chosen by the transaction's DocType sets the Qual attribute of its loops.
 */
public class HipaaAdapter extends ContextAwareSaxAdapter {

    static {
        // The loop qualifiers of an 837 (005010 professional) by NM101 entity code and loop Id.
        TwoKeyTable codeMap = HipaaCodeMapAdapter.getCodeMap();
        codeMap.put("41", "NM1-1000", "A");
        codeMap.put("40", "NM1-1000", "B");
        codeMap.put("85", "NM1-2010", "AA");
        codeMap.put("87", "NM1-2010", "AB");
        codeMap.put("PE", "NM1-2010", "AC");
        codeMap.put("IL", "NM1-2010", "BA");
        codeMap.put("PR", "NM1-2010", "BB");
        codeMap.put("QC", "NM1-2010", "CA");
        codeMap.put("DN", "NM1-2310", "A");
        codeMap.put("P3", "NM1-2310", "A");
        codeMap.put("82", "NM1-2310", "B");
        codeMap.put("77", "NM1-2310", "C");
        codeMap.put("DQ", "NM1-2310", "D");
        codeMap.put("PW", "NM1-2310", "E");
        codeMap.put("45", "NM1-2310", "F");
        codeMap.put("IL", "NM1-2330", "A");
        codeMap.put("PR", "NM1-2330", "B");
        codeMap.put("DN", "NM1-2330", "C");
        codeMap.put("P3", "NM1-2330", "C");
        codeMap.put("82", "NM1-2330", "D");
        codeMap.put("77", "NM1-2330", "E");
        codeMap.put("DQ", "NM1-2330", "F");
        codeMap.put("85", "NM1-2330", "G");
        codeMap.put("82", "NM1-2420", "A");
        codeMap.put("QB", "NM1-2420", "B");
        codeMap.put("77", "NM1-2420", "C");
        codeMap.put("DQ", "NM1-2420", "D");
        codeMap.put("DK", "NM1-2420", "E");
        codeMap.put("DN", "NM1-2420", "F");
        codeMap.put("P3", "NM1-2420", "F");
        codeMap.put("PW", "NM1-2420", "G");
        codeMap.put("45", "NM1-2420", "H");
    }

    private final QueuedContentHandler output = new QueuedContentHandler();
    private AbstractHipaaAdapterDelegate delegate;

    /**
     * @param handler   receives the events
     * @param tokenizer the tokenizer of the reader producing the events, or null; not needed here
     */
    public void setOutputHandler(ContentHandler handler, Tokenizer tokenizer) {
        output.setOutputHandler(handler);
    }

    @Override
    public void startDocument() throws SAXException {
        output.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        output.endDocument();
    }

    @Override
    public void start(String uri, String name, String data, EDIAttributes attributes) throws SAXException {
        output.startElement(uri, name, name, attributes);
        if (data != null)
            output.characters(data.toCharArray(), 0, data.length());

        // A transaction of another DocType has no delegate, so its loops get no qualifiers.
        if ("transaction".equals(name)) {
            switch (String.valueOf(attributes.getValue("DocType"))) {
                case "837":
                    delegate = new HipaaCodeMapAdapter(output) {
                    };
                    break;
                case "270":
                case "271":
                case "276":
                case "278":
                case "856":
                    delegate = new HipaaInheritHLQualifierAdapter(output);
                    break;
                default:
                    delegate = null;
            }
        }
        // The delegate sees each element after it has gone to the output, so that a qualifier
        // lands on a loop already started there.
        if (delegate != null)
            delegate.start(uri, name, data, attributes);
    }

    @Override
    public void end(String uri, String name) throws SAXException {
        if (delegate != null)
            delegate.end(uri, name);
        output.endElement(uri, name, name);
    }
}

/*
 * Runs the EDI reader end to end as a SAX source through an identity transformer into a DOM, then
 * checks the interchange, group, transaction, segment, element and loop nodes it produced. Most
 * tests use two fixed samples: an X12 837 claim interchange and an EDIFACT ORDERS interchange.
 * Small helpers turn a string or InputSource into a Document, collect elements by tag and Id
 * attribute, and read the text of the first element with a given Id. Other tests feed the reader's
 * acknowledgment output back into a fresh reader, install syntax exception handlers or a reply
 * provider, and switch leniency, loop awareness and the plug-in package property.
 */
package com.melvador.edireader;

import com.melvador.edireader.error.InterchangeControlNumberException;
import com.melvador.edireader.error.RecoverableSyntaxException;
import com.melvador.edireader.error.SegmentCountException;
import com.melvador.edireader.error.TransactionControlNumberException;
import com.melvador.edireader.support.ReplyFactory;
import com.melvador.edireader.tokenizer.Tokenizer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EDIReaderTest {

    /**
     * The ISA header sets '*' as element delimiter, '^' in ISA11 as repetition separator, ':' as
     * component separator and '~' as terminator, with a newline after each segment. SE*11 matches
     * the 11 segments from ST to SE. Tests corrupt the input by string replacement on
     * "SE*11*0001", "000000007" and the ISA fields.
     */
    static final String X12 =
            "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*^*00501*000000007*0*T*:~\n" +
            "GS*HC*SENDER*RECEIVER*20240101*1200*7*X*005010X222A1~\n" +
            "ST*837*0001*005010X222A1~\n" +
            "BHT*0019*00*REF1*20240101*1200*CH~\n" +
            "NM1*41*2*CLINIC*****46*TGJ23~\n" +
            "HL*1**20*1~\n" +
            "HL*2*1*22*0~\n" +
            "SBR*P*18*******CI~\n" +
            "CLM*A1*100***11:B:1*Y~\n" +
            "HI*ABK:J0300^ABF:Z1159~\n" +
            "LX*1~\n" +
            "SV1*HC:99213*100*UN*1***1~\n" +
            "SE*11*0001~\n" +
            "GE*1*7~\n" +
            "IEA*1*000000007~\n";

    /**
     * The UNA header sets ':' as component separator, '+' as element separator, '?' as release
     * character and the quote as terminator. So "PO 12?+34" holds an escaped plus, and
     * "5412345000013::9" has an empty second component. UNT+4 counts UNH through UNT.
     */
    static final String ORDERS =
            "UNA:+.? '\n" +
            "UNB+UNOC:3+SENDER1:14+RECEIVER1:14+240101:1200+REF001'\n" +
            "UNH+1+ORDERS:D:96A:UN'\n" +
            "BGM+220+PO 12?+34+9'\n" +
            "NAD+BY+5412345000013::9'\n" +
            "UNT+4+1'\n" +
            "UNZ+1+REF001'\n";

    static Document read(EDIReader reader, String edi) throws Exception {
        // Wraps the text in an InputSource and hands it to the transforming overload below.
        return read(reader, new InputSource(new StringReader(edi)));
    }

    /**
     * Returns matches in document order. A null id matches every element with the tag; otherwise
     * the Id attribute must equal id exactly.
     */
    static List<Element> all(Document document, String tag, String id) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (id == null || id.equals(e.getAttribute("Id"))) list.add(e);
        }
        return list;
    }

    static String text(Document document, String elementId) {
        // If no element has the Id, get(0) throws, so the test fails instead of comparing against
        // null.
        return all(document, "element", elementId).get(0).getTextContent();
    }

    @Test
    void x12ToXml() throws Exception {
        EDIReader reader = new EDIReader();
        Document d = read(reader, X12);
        Element interchange = (Element) d.getDocumentElement().getElementsByTagName("interchange").item(0);
        assertEquals("ANSI X.12", interchange.getAttribute("Standard"));
        assertEquals("000000007", interchange.getAttribute("Control"));
        assertEquals("ZZ", ((Element) d.getElementsByTagName("address").item(0)).getAttribute("Qual"));
        assertEquals("HC", ((Element) d.getElementsByTagName("group").item(0)).getAttribute("GroupType"));
        Element transaction = (Element) d.getElementsByTagName("transaction").item(0);
        assertEquals("837", transaction.getAttribute("DocType"));
        assertEquals("005010X222A1", transaction.getAttribute("Version"));
        // ST and SE show up only as transaction attributes, never as segment nodes.
        assertTrue(all(d, "segment", "ST").isEmpty() && all(d, "segment", "SE").isEmpty(), "envelope only as attributes");
        assertEquals('*', reader.getDelimiter());
        assertEquals('~', reader.getTerminator());
        assertEquals("\n", reader.getTerminatorSuffix());
        assertEquals('^', reader.getRepetitionSeparator());
    }

    @Test
    void emptyElementsOmittedRepeatsAndComposites() throws Exception {
        Document d = read(new EDIReader(), X12);
        // NM1*41*2*CLINIC*****46*TGJ23: NM104-NM107 empty, so not reported
        Element nm1 = all(d, "segment", "NM1").get(0);
        // Only NM101 to NM103 and NM108 to NM109 have values, which makes five element nodes.
        assertEquals(5, nm1.getElementsByTagName("element").getLength());
        assertEquals("46", text(d, "NM108"));
        // CLM05 composite 11:B:1
        Element clm05 = all(d, "element", "CLM05").get(0);
        assertEquals("yes", clm05.getAttribute("Composite"));
        assertEquals(3, clm05.getElementsByTagName("subelement").getLength());
        // Sequence is 1-based, so the middle component "B" of 11:B:1 carries "2".
        assertEquals("2", ((Element) clm05.getElementsByTagName("subelement").item(1)).getAttribute("Sequence"));
        // HI01 repeated: two elements with the same Id
        List<Element> hi01 = all(d, "element", "HI01");
        assertEquals(2, hi01.size());
        // getTextContent joins the texts of the subelements, so the second repetition ABF:Z1159
        // reads as "ABFZ1159".
        assertEquals("ABFZ1159", hi01.get(1).getTextContent());
        // EDIFACT: empty component NAD02.2 omitted, release character applied
        Document e = read(new EDIReader(), ORDERS);
        NodeList parts = all(e, "element", "NAD02").get(0).getElementsByTagName("subelement");
        assertEquals(2, parts.getLength());
        // The skipped empty component still counts toward numbering, so "9" keeps Sequence 3.
        assertEquals("3", ((Element) parts.item(1)).getAttribute("Sequence"));
        assertEquals("PO 12+34", text(e, "BGM02"));
    }

    @Test
    void edifactToXml() throws Exception {
        EDIReader reader = new EDIReader();
        Document d = read(reader, ORDERS);
        Element interchange = (Element) d.getElementsByTagName("interchange").item(0);
        assertEquals("EDIFACT", interchange.getAttribute("Standard"));
        assertEquals("UNOC", interchange.getAttribute("SyntaxId"));
        assertEquals("REF001", interchange.getAttribute("Control"));
        assertEquals("SENDER1", ((Element) d.getElementsByTagName("address").item(0)).getAttribute("Id"));
        Element group = (Element) d.getElementsByTagName("group").item(0);
        // Without a UNG segment the reader still emits a group element, but one with no
        // attributes.
        assertEquals(0, group.getAttributes().getLength(), "implicit group");
        Element transaction = (Element) group.getElementsByTagName("transaction").item(0);
        assertEquals("ORDERS", transaction.getAttribute("DocType"));
        assertEquals("96A", transaction.getAttribute("Release"));
        // Only BGM and NAD become segment nodes. UNH and UNT are reflected in attributes.
        assertEquals(2, transaction.getElementsByTagName("segment").getLength());
        assertEquals('?', reader.getRelease());
        assertEquals('+', reader.getDelimiter());
    }

    @Test
    void acknowledgmentsReadBack() throws Exception {
        StringWriter ack997 = new StringWriter();
        EDIReader reader = new EDIReader();
        // During parsing the reader writes an acknowledgment to this writer. The X12
        // acknowledgment is then parsed by a second reader as an ordinary 997.
        reader.setAcknowledgment(ack997);
        read(reader, X12);
        Document d = read(new EDIReader(), ack997.toString());
        assertEquals("997", ((Element) d.getElementsByTagName("transaction").item(0)).getAttribute("DocType"));
        assertEquals("837", text(d, "AK201"));
        assertEquals("A", text(d, "AK501"));
        assertEquals("A", text(d, "AK901"));
        // The acknowledgment goes the other way, so its first address is the original receiver,
        // with its fixed-width padding kept.
        assertEquals("RECEIVER       ", ((Element) d.getElementsByTagName("address").item(0)).getAttribute("Id"));

        StringWriter contrl = new StringWriter();
        reader = new EDIReader();
        reader.setAcknowledgment(contrl);
        read(reader, ORDERS);
        d = read(new EDIReader(), contrl.toString());
        assertEquals("CONTRL", ((Element) d.getElementsByTagName("transaction").item(0)).getAttribute("DocType"));
        assertEquals("REF001", text(d, "UCI01"));
        // UCI02 is read back as a composite with two components.
        assertEquals(2, all(d, "element", "UCI02").get(0).getElementsByTagName("subelement").getLength());
        assertEquals("1", text(d, "UCM01"));
        assertEquals("ORDERS", all(d, "element", "UCM02").get(0).getFirstChild().getTextContent());
    }

    @Test
    void inspectPrintsReport() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Inspect prints to System.out, so the stream is captured here and restored in finally so
        // that later tests print normally.
        System.setOut(new PrintStream(out));
        try {
            com.melvador.ediwriter.Inspect.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String report = out.toString();
        assertTrue(report.contains("EDIReader, version"), report);
        assertTrue(report.contains("Java Runtime: "));
        assertTrue(report.contains("Classpath:    "));
    }

    @Test
    void severalInterchangesWithReadAhead() throws Exception {
        // Three interchanges are joined into one stream. The second X12 copy differs only in its
        // control number.
        String stream = X12 + X12.replace("000000007", "000000008") + ORDERS;
        assertEquals(3, read(new EDIReader(), stream).getElementsByTagName("interchange").getLength());

        InputSource source = new InputSource(new StringReader(stream));
        List<String> controls = new ArrayList<>();
        EDIReader reader;
        // Each pass asks the factory for a reader for the next interchange in the shared source
        // and passes the characters the previous tokenizer had read ahead. A null reader ends the
        // loop.
        for (char[] leftover = null; (reader = EDIReaderFactory.createEDIReader(source, leftover)) != null;
             leftover = reader.getTokenizer().getBuffered()) {
            Document d = read(reader, source);
            controls.add(reader.getClass().getSimpleName() + " " + ((Element) d.getElementsByTagName("interchange").item(0)).getAttribute("Control"));
        }
        // The factory picks the reader class from the interchange header: AnsiReader for ISA and
        // EdifactReader for UNA.
        assertEquals(List.of("AnsiReader 000000007", "AnsiReader 000000008", "EdifactReader REF001"), controls);
    }

    static Document read(EDIReader reader, InputSource source) throws Exception {
        DOMResult result = new DOMResult();
        // The reader acts as the XMLReader behind SAXSource, and the identity transformer copies
        // its events into the DOMResult.
        TransformerFactory.newInstance().newTransformer().transform(new SAXSource(reader, source), result);
        return (Document) result.getNode();
    }

    @Test
    void countAndControlErrorsReachHandler() throws Exception {
        // Three faults are introduced: SE count 11 becomes 12, the SE control number no longer
        // matches ST, and the IEA control number no longer matches ISA. They must reach the
        // handler in that order.
        String bad = X12.replace("SE*11*0001", "SE*12*0002").replace("IEA*1*000000007", "IEA*1*000000009");
        List<RecoverableSyntaxException> seen = new ArrayList<>();
        EDIReader reader = new EDIReader();
        // List.add returns true, so each error is recorded and parsing goes on.
        reader.setSyntaxExceptionHandler(e -> seen.add(e));
        StringWriter ack = new StringWriter();
        reader.setAcknowledgment(ack);
        reader.parse(new InputSource(new StringReader(bad)));
        assertEquals(3, seen.size());
        assertInstanceOf(SegmentCountException.class, seen.get(0));
        assertInstanceOf(TransactionControlNumberException.class, seen.get(1));
        assertInstanceOf(InterchangeControlNumberException.class, seen.get(2));
        assertTrue(seen.get(0).getMessage().endsWith(", field 2"), seen.get(0).getMessage());
        assertTrue(ack.toString().contains("AK5*E*3~"), ack.toString());

        EDIReader strict = new EDIReader();
        // A handler that returns false turns the first recoverable error into an exception thrown
        // out of parse.
        strict.setSyntaxExceptionHandler(e -> false);
        assertThrows(SegmentCountException.class, () -> strict.parse(new InputSource(new StringReader(bad))));
    }

    @Test
    void malformedIsaRaisesSyntaxException() {
        // Shortening the sender id breaks the fixed-width ISA layout. This fails with a
        // non-recoverable syntax exception whose message names ISA, while text with no EDI header
        // already fails in the factory.
        String shortIsa = X12.replace("*SENDER         *", "*SENDER*");
        EDISyntaxException e = assertThrows(EDISyntaxException.class,
                () -> new EDIReader().parse(new InputSource(new StringReader(shortIsa))));
        assertTrue(e.getMessage().contains("ISA"));
        assertThrows(EDISyntaxException.class,
                () -> EDIReaderFactory.createEDIReader(new InputSource(new StringReader("HELLO WORLD"))));
    }

    @Test
    void pluginLoopsOnAndOffByProperty() throws Exception {
        Document d = read(new EDIReader(), X12);
        Element transaction = (Element) d.getElementsByTagName("transaction").item(0);
        List<String> topLoops = new ArrayList<>();
        for (org.w3c.dom.Node n = transaction.getFirstChild(); n != null; n = n.getNextSibling())
            if ("loop".equals(n.getNodeName())) topLoops.add(((Element) n).getAttribute("Id"));
        // At top level, NM1 opens the 1000 loop and each HL opens its own HL-2000. CLM-2300 nests
        // inside HL-2000 and LX-2400 inside CLM-2300, while SBR stays directly under HL-2000.
        assertEquals(List.of("NM1-1000", "HL-2000", "HL-2000"), topLoops);
        Element claim = all(d, "loop", "CLM-2300").get(0);
        assertEquals("HL-2000", ((Element) claim.getParentNode()).getAttribute("Id"));
        assertEquals("CLM-2300", ((Element) all(d, "loop", "LX-2400").get(0).getParentNode()).getAttribute("Id"));
        assertEquals("HL-2000", ((Element) all(d, "segment", "SBR").get(0).getParentNode()).getAttribute("Id"),
                "SBR in 2000B is no 2320 loop");

        // A plug-in package with no plug-ins removes every loop. The property is cleared in
        // finally because system properties outlive the test.
        System.setProperty("EDIREADER_PLUGIN_PACKAGE", "com.melvador.plugin.none");
        try {
            assertEquals(0, read(new EDIReader(), X12).getElementsByTagName("loop").getLength());
        } finally {
            System.clearProperty("EDIREADER_PLUGIN_PACKAGE");
        }
    }

    @Test
    void continueAfterErrorsWithoutHandler() throws Exception {
        // Only the segment count is wrong. Without a handler this throws, but with
        // continue-after-errors the transaction is still produced and the 997 reports AK5 with E
        // and code 4.
        String bad = X12.replace("SE*11*0001", "SE*12*0001");
        assertThrows(SegmentCountException.class, () -> new EDIReader().parse(new InputSource(new StringReader(bad))));

        EDIReader reader = new EDIReader();
        reader.setContinueAfterErrors(true);
        StringWriter ack = new StringWriter();
        reader.setAcknowledgment(ack);
        assertEquals(1, read(reader, bad).getElementsByTagName("transaction").getLength());
        assertTrue(ack.toString().contains("AK5*E*4~"), ack.toString());
    }

    @Test
    void lenientSkipsSegmentOutsideItsEnvelope() throws Exception {
        // Putting NTE between SE and GE places a segment outside any transaction. By default this
        // is a non-recoverable error; in lenient mode it is reported once, the segment is dropped
        // and the group stays intact.
        String stray = X12.replace("GE*1*7~", "NTE*ADD*STRAY~\nGE*1*7~");
        EDISyntaxException e = assertThrows(EDISyntaxException.class, () -> new EDIReader().parse(new InputSource(new StringReader(stray))));
        assertFalse(e instanceof RecoverableSyntaxException);

        List<RecoverableSyntaxException> seen = new ArrayList<>();
        EDIReader reader = new EDIReader();
        reader.setLenient(true);
        reader.setSyntaxExceptionHandler(seen::add);
        Document d = read(reader, stray);
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).getMessage().startsWith("Unexpected segment NTE outside a transaction"), seen.get(0).getMessage());
        assertTrue(all(d, "segment", "NTE").isEmpty());
        assertEquals(1, d.getElementsByTagName("group").getLength());
    }

    @Test
    void replyProviderAskedAtEachAcknowledgedEnvelope() throws Exception {
        List<String> asked = new ArrayList<>();
        ReplyFactory replies = new ReplyFactory() {
            // Only this overload records calls, as envelope type plus event type. Both overloads
            // return an empty AckResponse.
            public AckResponse replyFor(String envelopeType, String eventType, Tokenizer segment) {
                asked.add(envelopeType + " " + eventType);
                return new AckResponse();
            }

            public AckResponse replyFor(String composite, String type, String eventType, String errorCode, Tokenizer segment) {
                return new AckResponse();
            }
        };
        EDIReader reader = new EDIReader();
        reader.setReplyProvider(replies);
        reader.setSyntaxExceptionHandler(e -> true);
        read(reader, X12.replace("SE*11*0001", "SE*12*0001") + ORDERS);
        // Each acknowledged envelope is asked once, in parse order. The X12 transaction with the
        // wrong count is asked with "error".
        assertEquals(List.of("transaction error", "group accepted", "transaction accepted", "interchange accepted"), asked);
    }

    @Test
    void notLoopAwareGivesNoLoops() throws Exception {
        assertTrue(read(new EDIReader(), X12).getElementsByTagName("loop").getLength() > 0, "plug-in active");
        EDIReader reader = new EDIReader();
        reader.setLoopAware(false);
        Document d = read(reader, X12);
        assertEquals(0, d.getElementsByTagName("loop").getLength());
        // With loops off, the nine segments between ST and SE remain: BHT, NM1, two HL, SBR, CLM,
        // HI, LX and SV1.
        assertEquals(9, d.getElementsByTagName("segment").getLength());
    }

    @Test
    void isa11GivesRepetitionSeparatorOrStandardsId() throws Exception {
        Element interchange = (Element) read(new EDIReader(), X12).getElementsByTagName("interchange").item(0);
        assertEquals("^", interchange.getAttribute("RepetitionSeparator"));
        assertFalse(interchange.hasAttribute("StandardsId"));

        // ISA11 '^' with version 00501 yields a RepetitionSeparator attribute. 'U' with 00401
        // yields StandardsId instead.
        interchange = (Element) read(new EDIReader(), X12.replace("*^*00501*", "*U*00401*")).getElementsByTagName("interchange").item(0);
        assertEquals("U", interchange.getAttribute("StandardsId"));
        assertFalse(interchange.hasAttribute("RepetitionSeparator"));
    }
}

/*
 * Runs SAX filters over EDIReader output and builds each result into a DOM with an identity
 * TransformerHandler, so assertions can search elements. filtered covers DescriptionFilter inside
 * ElementBufferFilter and DecodingFilter. dispatched reads through ContentHandlerRedirector and
 * TransactionDispatcher, optionally with LoopHierarchyFilter. It checks descriptions on segments,
 * elements and components, and decoding of composites and implied decimals. It also checks loop
 * qualifier letters for 837 and for an 835 plug-in, and the nesting of HL loops.
 */
package com.melvador.edireader.transform;

import com.melvador.edireader.EDIReader;
import com.melvador.edireader.EDIReaderFactory;
import com.melvador.edireader.Plugin;
import com.melvador.edireader.plugin.PluginController;
import com.melvador.edireader.plugin.PluginControllerFactoryInterface;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SaxFiltersTest {

    @BeforeEach
    void withPlugins() {
        // The 837 loops come from the reader's plug-in, which other code may have turned off.
        System.clearProperty("EDIREADER_PLUGIN_PACKAGE");
    }

    /**
     * ISA11 is '^'. The 837 has three HL levels (codes 20, 22, 23), two NM1 segments for the 1000
     * loops and two under the subscriber's HL.
     */
    static final String X12_837 =
            "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*P*:~" +
            "GS*HC*SUBMITTER*RECEIVER*20240101*1200*1*X*005010X222A1~" +
            "ST*837*0001*005010X222A1~" +
            "BHT*0019*00*REF123*20240101*1200*CH~" +
            "NM1*41*2*SUBMITTER CLINIC*****46*12345~" +
            "NM1*40*2*PAYER RECEIVER*****46*67890~" +
            "HL*1**20*1~" +
            "NM1*85*2*BILLING PROVIDER*****XX*1234567893~" +
            "HL*2*1*22*1~" +
            "SBR*P*18*******CI~" +
            "NM1*IL*1*DOE*JANE****MI*ABC123~" +
            "NM1*PR*2*INSURANCE CO*****PI*99999~" +
            "HL*3*2*23*0~" +
            "PAT*19~" +
            "CLM*PATIENT01*150.00***11:B:1*Y*A*Y*Y~" +
            "SE*14*0001~" +
            "GE*1*1~" +
            "IEA*1*000000001~";

    /**
     * The 835 has two N1 segments, PR and PE. N3 follows the first, so the N1 loops are not back
     * to back.
     */
    static final String X12_835 =
            "ISA*00*          *00*          *ZZ*PAYER          *ZZ*PAYEE          *240101*1200*^*00501*000000002*0*P*:~" +
            "GS*HP*PAYER*PAYEE*20240101*1200*2*X*005010X221A1~" +
            "ST*835*0001~" +
            "BPR*I*150*C*ACH~" +
            "TRN*1*12345*1512345678~" +
            "N1*PR*INSURANCE CO~" +
            "N3*1 PAYER WAY~" +
            "N1*PE*CLINIC*XX*1234567893~" +
            "SE*7*0001~" +
            "GE*1*2~" +
            "IEA*1*000000002~";

    static TransformerHandler domBuilder(DOMResult result) throws Exception {
        // A TransformerHandler with no stylesheet copies the SAX events it receives into the
        // DOMResult.
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(result);
        return handler;
    }

    /**
     * Reads the EDI through ContentHandlerRedirector and TransactionDispatcher, optionally nesting
     * the loops with a LoopHierarchyFilter, into a DOM.
     */
    static Document dispatched(String edi, PluginControllerFactoryInterface plugins, boolean nest) throws Exception {
        InputSource input = new InputSource(new StringReader(edi));
        EDIReader reader = EDIReaderFactory.createEDIReader(input);
        // With null, the reader keeps its own plug-in lookup. Otherwise the given factory supplies
        // the loop definitions.
        if (plugins != null) reader.setPluginControllerFactory(plugins);
        ContentHandlerRedirector redirector = new ContentHandlerRedirector(reader, new TransactionDispatcher());
        DOMResult result = new DOMResult();
        ContentHandler dom = domBuilder(result);
        // When nesting, LoopHierarchyFilter sits between the redirector and the DOM builder, so
        // the DOM gets the nested events.
        if (nest) {
            LoopHierarchyFilter nester = new LoopHierarchyFilter();
            nester.setContentHandler(dom);
            dom = nester;
        }
        redirector.setContentHandler(dom);
        redirector.parse(input);
        return (Document) result.getNode();
    }

    static Document filtered(String edi, XMLFilter filter) throws Exception {
        DOMResult result = new DOMResult();
        // The filter's parent is a fresh EDIReader, and parsing the filter has that reader produce
        // the events the filter passes on.
        filter.setParent(new EDIReader());
        filter.setContentHandler(domBuilder(result));
        filter.parse(new InputSource(new StringReader(edi)));
        return (Document) result.getNode();
    }

    /**
     * "Id(Qual)" of each loop, in document order.
     */
    static List<String> loops(Element parent) {
        List<String> result = new ArrayList<>();
        // getElementsByTagName returns all descendant loops in document order, so nested loops are
        // listed as well as top-level ones.
        NodeList loops = parent.getElementsByTagName("loop");
        for (int i = 0; i < loops.getLength(); i++) {
            Element loop = (Element) loops.item(i);
            result.add(loop.getAttribute("Id") + "(" + loop.getAttribute("Qual") + ")");
        }
        return result;
    }

    static Element child(Element parent, String tag, String id) {
        // Only direct children are searched, so a loop with the same Id deeper down is not
        // returned.
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(n.getNodeName()) && id.equals(((Element) n).getAttribute("Id")))
                return (Element) n;
        return null;
    }

    static Element element(Document document, String tag, String id) {
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            if (id.equals(((Element) nodes.item(i)).getAttribute("Id")))
                return (Element) nodes.item(i);
        return null;
    }

    @Test
    void descriptionsAddedToSegmentsElementsComponentsAndCodes() throws Exception {
        Document document = filtered(X12_837, new ElementBufferFilter(new DescriptionFilter()));

        assertEquals("Beginning of Hierarchical Transaction", element(document, "segment", "BHT").getAttribute("Description"));
        Element nm101 = element(document, "element", "NM101");
        assertEquals("Entity Identifier Code", nm101.getAttribute("Description"));
        assertEquals("Submitter", nm101.getAttribute("CodeDescription"));
        assertEquals("41", nm101.getTextContent());
        // item(1) is the second component of CLM05 (11:B:1), the qualifier B.
        Element qualifier = (Element) element(document, "element", "CLM05").getElementsByTagName("subelement").item(1);
        assertEquals("Facility Code Qualifier", qualifier.getAttribute("Description"));
        assertEquals("Place of Service Codes for Professional or Dental Services", qualifier.getAttribute("CodeDescription"));
        assertEquals("B", qualifier.getTextContent());
    }

    @Test
    void componentWithoutCompositeEntryGetsNoCodeDescription() throws Exception {
        // A fourth component, 7, is added to CLM05. It is expected to get no CodeDescription
        // attribute, since the composite gives it no code entry.
        Document document = filtered(X12_837.replace("11:B:1", "11:B:1:7"), new ElementBufferFilter(new DescriptionFilter()));

        Element fourth = (Element) element(document, "element", "CLM05").getElementsByTagName("subelement").item(3);
        assertEquals("7", fourth.getTextContent());
        assertFalse(fourth.hasAttribute("CodeDescription"));
    }

    @Test
    void decodingFilterKeepsComponentsInTheirSubelements() throws Exception {
        Document document = filtered(X12_837, new DecodingFilter());

        // each component keeps its own text; none is moved behind the subelements
        NodeList components = element(document, "element", "CLM05").getChildNodes();
        // Exactly three child nodes show that each component stays in its own subelement and no
        // loose text follows them.
        assertEquals(3, components.getLength());
        assertEquals(List.of("11", "B", "1"), List.of(components.item(0).getTextContent(),
                components.item(1).getTextContent(), components.item(2).getTextContent()));
        assertEquals("150.00", element(document, "element", "CLM02").getTextContent());

        // a composite sent as one plain value passes through
        document = filtered(X12_837.replace("SE*14*0001~", "LX*1~SV1*HC:99213*150*UN*1***1~SE*16*0001~"), new DecodingFilter());
        assertEquals("1", element(document, "element", "SV107").getTextContent());

        // an implied-decimal (N2) value is decoded
        String invoice = X12_837.substring(0, X12_837.indexOf("GS*")) + "GS*IN*SUBMITTER*RECEIVER*20240101*1200*1*X*004010~"
                + "ST*810*0001~BIG*20240101*INV1~TDS*15025~SE*4*0001~GE*1*1~IEA*1*000000001~";
        assertEquals("150.25", element(filtered(invoice, new DecodingFilter()), "element", "TDS01").getTextContent());
    }

    @Test
    void loopQualifiersWrittenFor837() throws Exception {
        Document document = dispatched(X12_837, null, false);

        // Repeated loop ids get letters in order (A, B, C). The expected list lets a maintainer
        // trace the 2010 loops: each takes its HL's letter plus one of its own, for example AA,
        // BA, BB. CLM-2300 has an empty qualifier.
        assertEquals(List.of("NM1-1000(A)", "NM1-1000(B)", "HL-2000(A)", "NM1-2010(AA)", "HL-2000(B)", "NM1-2010(BA)",
                "NM1-2010(BB)", "HL-2000(C)", "CLM-2300()"), loops(document.getDocumentElement()));
        // item(4) is HL-2000(B). Its HierarchicalLevelCode is expected to match the subscriber
        // HL's third element, 22.
        Element subscriber = (Element) document.getElementsByTagName("loop").item(4);
        assertEquals("22", subscriber.getAttribute("HierarchicalLevelCode"));
    }

    @Test
    void loopQualifiersWrittenFor835() throws Exception {
        // The plug-in defines a loop N1-1000 that starts with N1 at level 1. The lambda returns a
        // controller for it whatever standard and document type are asked for.
        Plugin plugin = new Plugin("835");
        plugin.addLoop("N1", "N1-1000", 1, "/");

        Document document = dispatched(X12_835, (standard, docType) -> new PluginController(plugin), false);

        // The two N1 loops get qualifiers A and B, and N3 opens no loop of its own.
        assertEquals(List.of("N1-1000(A)", "N1-1000(B)"), loops(document.getDocumentElement()));
    }

    @Test
    void hlLoopsNestedByLoopHierarchyFilter() throws Exception {
        Document document = dispatched(X12_837, null, true);

        Element transaction = (Element) document.getElementsByTagName("transaction").item(0);
        // Each HL loop must be a direct child of the one above it: provider, then subscriber, then
        // patient. The non-HL loops must sit inside the HL loop they followed.
        Element provider = child(transaction, "loop", "HL-2000A");
        Element subscriber = child(provider, "loop", "HL-2000B");
        Element patient = child(subscriber, "loop", "HL-2000C");
        assertNotNull(child(provider, "loop", "NM1-2010AA"));
        assertNotNull(child(subscriber, "loop", "NM1-2010BB"));
        assertNotNull(child(patient, "loop", "CLM-2300"));
        // NM1-1000B comes before any HL, so it stays a direct child of the transaction.
        assertNotNull(child(transaction, "loop", "NM1-1000B"));
    }
}

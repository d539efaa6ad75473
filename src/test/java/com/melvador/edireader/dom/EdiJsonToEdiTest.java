package com.melvador.edireader.dom;

import com.melvador.edireader.EDISyntaxException;
import com.melvador.edireader.format.JsonTranslator;
import com.melvador.ediwriter.EDIWriter;
import com.melvador.ediwriter.EDIWriterFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EdiJsonToEdiTest {

    /**
     * The X12 837 sample has '*' between elements and '~' after each segment. Its SE count of 9
     * covers the segments from ST through SE. ISA11 is "U" here, so this interchange has no
     * repetition separator.
     */
    static final String X12_837 =
            "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *240101*1200*U*00401*000000001*0*P*:~" +
            "GS*HC*SUBMITTER*RECEIVER*20240101*1200*1*X*005010X222A1~" +
            "ST*837*0001*005010X222A1~" +
            "BHT*0019*00*REF123*20240101*1200*CH~" +
            "NM1*41*2*SUBMITTER CLINIC*****46*12345~" +
            "HL*1**20*1~" +
            "NM1*85*2*BILLING PROVIDER*****XX*1234567893~" +
            "HL*2*1*22*0~" +
            "SBR*P*18*******CI~" +
            "CLM*PATIENT01*150.00***11:B:1*Y*A*Y*Y~" +
            "SE*9*0001~" +
            "GE*1*1~" +
            "IEA*1*000000001~";

    /**
     * The EDIFACT sample starts with a UNA service string and holds two messages. Each UNT counts
     * its message's segments including UNH and UNT (4 and 3), and UNZ counts the messages (2).
     */
    static final String ORDERS =
            "UNA:+.? '" +
            "UNB+UNOA:3+SENDER1:14+RECEIVER1:14+240101:1200+REF0001'" +
            "UNH+1+ORDERS:D:96A:UN'" +
            "BGM+220+PO12345+9'" +
            "NAD+BY+5412345000013::9'" +
            "UNT+4+1'" +
            "UNH+2+ORDERS:D:96A:UN'" +
            "BGM+220+PO12346+9'" +
            "UNT+3+2'" +
            "UNZ+2+REF0001'";

    /**
     * The document is created empty. The reader's events build its content through DomTreeBuilder,
     * so the same document object is returned once parse ends.
     */
    static Document toDom(String json) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        EdiJsonReader reader = new EdiJsonReader();
        reader.setHandler(new DomTreeBuilder(document));
        reader.parse(new StringReader(json));
        return document;
    }

    static String toEdi(Document document) throws Exception {
        StringWriter out = new StringWriter();
        EDIWriterFactory.createEDIWriter(document).write(out);
        return out.toString();
    }

    /**
     * The segments of EDI text, split at the terminator and with line breaks dropped.
     */
    static List<String> segments(String edi, char terminator) {
        List<String> result = new ArrayList<>();
        // Pattern.quote keeps a terminator such as '|' from being read as a regex operator.
        // Dropping empty pieces removes the gaps that CR/LF removal or doubled terminators would
        // leave.
        for (String segment : edi.replace("\r", "").replace("\n", "").split(java.util.regex.Pattern.quote(String.valueOf(terminator))))
            if (!segment.isEmpty()) result.add(segment);
        return result;
    }

    @Test
    void x12ThroughJsonBackToTheSameSegments() throws Exception {
        String edi = toEdi(toDom(new JsonTranslator().translateToString(new StringReader(X12_837))));

        // ISA is fixed-length: 106 characters including its terminator. So index 105 holds
        // whatever terminator the writer chose.
        char terminator = edi.charAt(105);
        assertEquals(segments(X12_837, '~'), segments(edi, terminator), edi);
    }

    @Test
    void repeatedElementsThroughJsonBackToTheSameSegments() throws Exception {
        // ISA11 becomes '^' with version 00501, so '^' now acts as the repetition separator. An HI
        // segment with two repeats is added, and the SE count rises from 9 to 10 to match.
        String x12 = X12_837.replace("*U*00401*", "*^*00501*")
                .replace("SBR*P*18*******CI~", "SBR*P*18*******CI~HI*ABK:J0300^ABF:Z1159~").replace("SE*9*", "SE*10*");
        EDIWriter writer = EDIWriterFactory.createEDIWriter(toDom(new JsonTranslator().translateToString(new StringReader(x12))));
        // A writer made from a DOM has fixed delimiters, so it is given the repetition separator.
        writer.getEnvelopeSpecification().setRepetitionSeparator('^');
        StringWriter out = new StringWriter();
        writer.write(out);

        String edi = out.toString();
        assertEquals(segments(x12, '~'), segments(edi, edi.charAt(105)), edi);
    }

    @Test
    void edifactThroughJsonBackToTheSameSegments() throws Exception {
        String edi = toEdi(toDom(new JsonTranslator().translateToString(new StringReader(ORDERS))));

        assertEquals(segments(ORDERS, '\''), segments(edi, '\''), edi);
    }

    @Test
    void edifactHeaderKeysNotReadAreSkipped() throws Exception {
        String json = new JsonTranslator().translateToString(new StringReader(ORDERS));
        // A UNB key the reader does not read is inserted just before "transactions". The next line
        // does the same for UNH, before "segments". Both must still write the original segments,
        // so the extra keys are expected to be skipped rather than written or refused.
        String unb = json.replace("\"transactions\"", "\"UNB_07_ApplicationReference\": \"APP\",\"transactions\"");
        String unh = json.replace("\"segments\"", "\"UNH_03_CommonAccessReference\": \"CAR\",\"segments\"");

        assertEquals(segments(ORDERS, '\''), segments(toEdi(toDom(unb)), '\''));
        assertEquals(segments(ORDERS, '\''), segments(toEdi(toDom(unh)), '\''));
    }

    @Test
    void hlReordererSortsHlGroupsAndPutsCttLast() throws Exception {
        // CTT is moved ahead of the HL groups, and the HLs are renumbered 10 then 9, so they are
        // out of order. The SE count goes from 9 to 10 for the added CTT.
        String unordered = X12_837.replace("HL*1**20*1~NM1*85*2*BILLING PROVIDER*****XX*1234567893~HL*2*1*22*0~SBR*P*18*******CI~",
                        "CTT*1~HL*10*1*22*0~SBR*P*18*******CI~HL*9**20*1~NM1*85*2*BILLING PROVIDER*****XX*1234567893~")
                .replace("SE*9*0001~", "SE*10*0001~");
        Document document = toDom(new JsonTranslator().translateToString(new StringReader(unordered)));

        new HlReorderer(document).reorderSegments();

        List<String> order = new ArrayList<>();
        NodeList segments = document.getElementsByTagName("segment");
        for (int i = 0; i < segments.getLength(); i++) {
            Element segment = (Element) segments.item(i);
            // HL segments are labelled with their first element, HL01, so the expected list shows
            // which HL group lands where.
            order.add(segment.getAttribute("Id") + ("HL".equals(segment.getAttribute("Id")) ? segment.getFirstChild().getTextContent() : ""));
        }
        // Each HL carries along the segments up to the next HL. CLM followed HL9's NM1, so it
        // moves with HL9. Sorting puts HL9 (with NM1, CLM) before HL10 (with SBR), and CTT goes to
        // the end.
        assertEquals(Arrays.asList("BHT", "NM1", "HL9", "NM1", "CLM", "HL10", "SBR", "CTT"), order);
    }

    @Test
    void malformedJsonGivesItsLineAndColumn() {
        String json = "{\"interchanges\": [{\"ISA_01_AuthorizationQualifier\": \"00\",\n\"functional_groups\": [{\"GS_01\": \"HC\",\n\"segments\": []}]}]}";

        EDISyntaxException e = assertThrows(EDISyntaxException.class, () -> toDom(json));
        assertEquals("Line 3, Column 1: JSON key \"segments\" encountered when expecting \"transactions\"", e.getMessage());
        // A top-level key other than "interchanges" is refused at the key's own column. The first
        // column is the opening brace, so the key starts at column 2.
        e = assertThrows(EDISyntaxException.class, () -> toDom("{\"items\": []}"));
        assertTrue(e.getMessage().startsWith("Line 1, Column 2: JSON key \"items\" encountered when expecting \"interchanges\""), e.getMessage());
    }
}

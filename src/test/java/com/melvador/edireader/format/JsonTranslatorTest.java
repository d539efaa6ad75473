/*
 * Checks the JSON that JsonTranslator makes from X12 and EDIFACT. Interchanges hold functional
 * groups (X12 only), which hold transactions, which hold segments. Keys combine the segment id and
 * a two-digit position, plus a name for envelope segments. Composites become nested objects, and
 * 837 loops carry qualifier letters. Each output first goes through wellFormed, so text Jackson
 * cannot parse fails the test before any content check. One test covers DeferredWriter on its own,
 * and another covers pretty printing of two interchanges read in one pass.
 */
package com.melvador.edireader.format;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class JsonTranslatorTest {

    @BeforeEach
    void withPlugins() {
        // The 837 loops come from the reader's plug-in, which other code may have turned off.
        System.clearProperty("EDIREADER_PLUGIN_PACKAGE");
    }

    /**
     * Two NM1 segments with qualifiers 41 and 40 should open two 1000 loops, lettered A and B. A
     * newline follows every terminator.
     */
    static final String X12_837 =
            "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *240101*1200*U*00401*000000001*0*P*:~\n" +
            "GS*HC*SUBMITTER*RECEIVER*20240101*1200*1*X*005010X222A1~\n" +
            "ST*837*0001*005010X222A1~\n" +
            "BHT*0019*00*REF123*20240101*1200*CH~\n" +
            "NM1*41*2*SUBMITTER CLINIC*****46*12345~\n" +
            "NM1*40*2*PAYER RECEIVER*****46*67890~\n" +
            "HL*1**20*1~\n" +
            "NM1*85*2*BILLING PROVIDER*****XX*1234567893~\n" +
            "HL*2*1*22*0~\n" +
            "SBR*P*18*******CI~\n" +
            "NM1*IL*1*DOE*JANE****MI*ABC123~\n" +
            "CLM*PATIENT01*150.00***11:B:1*Y*A*Y*Y~\n" +
            "LX*1~\n" +
            "SV1*HC:99213*150.00*UN*1***1~\n" +
            "SE*13*0001~\n" +
            "GE*1*1~\n" +
            "IEA*1*000000001~\n";

    static final String ORDERS =
            "UNA:+.? '\n" +
            "UNB+UNOA:3+SENDER1:14+RECEIVER1:14+240101:1200+REF0001'\n" +
            "UNH+1+ORDERS:D:96A:UN'\n" +
            "BGM+220+PO12345+9'\n" +
            "DTM+137:20240101:102'\n" +
            "UNT+4+1'\n" +
            "UNZ+1+REF0001'\n";

    /**
     * Reads the whole text with a JSON parser, so that malformed JSON fails the test.
     */
    static String wellFormed(String json) throws Exception {
        // Pulling every token to the end makes Jackson throw on any syntax error, not just one
        // near the start.
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            while (parser.nextToken() != null) ;
        }
        return json;
    }

    @Test
    void x12_837ToJsonWithNestedQualifiedLoops() throws Exception {
        String json = wellFormed(new JsonTranslator().translateToString(new StringReader(X12_837)));

        // Envelope keys include a field name, while ordinary segments such as BHT only get an id
        // and position, as in BHT_01.
        assertTrue(json.startsWith("{\"interchanges\": [{\"ISA_01_AuthorizationQualifier\": \"00\","), json);
        assertTrue(json.contains("\"ISA_11_StandardsId\": \"U\""), json);
        assertTrue(json.contains("\"functional_groups\": [{\"GS_01_FunctionalIdentifierCode\": \"HC\""), json);
        assertTrue(json.contains("\"transactions\": [{\"ST_01_TransactionSetIdentifierCode\": \"837\""), json);
        assertTrue(json.contains("\"segments\": [{\"BHT_01\": \"0019\""), json);
        assertTrue(json.contains("{\"NM1-1000A_loop\": [{\"NM1_01\": \"41\""), json);
        assertTrue(json.contains("{\"NM1-1000B_loop\": [{\"NM1_01\": \"40\""), json);
        // the subscriber's HL loop (qualifier B) lies inside the billing provider's (A)
        int provider = json.indexOf("\"HL-2000A_loop\"");
        int subscriber = json.indexOf("\"HL-2000B_loop\"");
        assertTrue(provider > 0 && subscriber > provider, json);
        assertTrue(json.substring(provider, subscriber).contains("\"NM1-2010AA_loop\""), json);
        // The composite CLM05 (11:B:1) becomes an object whose keys add a two-digit component
        // number.
        assertTrue(json.contains("\"CLM_05\": {\"CLM_05_01\": \"11\",\"CLM_05_02\": \"B\",\"CLM_05_03\": \"1\"}"), json);
        // HL02 is empty in HL*1**20*1, so no HL_02 key is written and HL_01 is directly followed
        // by HL_03.
        assertTrue(json.contains("\"HL_01\": \"1\",\"HL_03\": \"20\""), json);
    }

    @Test
    void edifactToJsonHasTransactionsWithoutGroup() throws Exception {
        String json = wellFormed(new JsonTranslator().translateToString(new StringReader(ORDERS)));

        assertTrue(json.contains("\"UNB_02_InterchangeSender\": {\"UNB_02_01_InterchangeSenderIdentification\": \"SENDER1\","
                + "\"UNB_02_02_IdentificationCodeQualifier\": \"14\"}"), json);
        // EDIFACT has no functional group level. The transactions array follows the UNB keys
        // directly, as the following assertFalse confirms.
        assertTrue(json.contains("\"UNB_05_InterchangeControlReference\": \"REF0001\",\"transactions\": [{"), json);
        assertTrue(json.contains("\"UNH_02_01_MessageType\": \"ORDERS\""), json);
        assertTrue(json.contains("{\"DTM_01\": {\"DTM_01_01\": \"137\",\"DTM_01_02\": \"20240101\",\"DTM_01_03\": \"102\"}}"), json);
        assertFalse(json.contains("functional_groups"), json);
    }

    @Test
    void deferredWriterReleasesHeldTextOnClose() throws Exception {
        java.io.StringWriter out = new java.io.StringWriter();
        // flushBuffer is called before anything is written. Text written afterwards must still
        // come out when try-with-resources closes the writer.
        try (DeferredWriter writer = new DeferredWriter(out)) {
            writer.flushBuffer();
            writer.write("{}");
        }
        assertEquals("{}", out.toString());
    }

    @Test
    void twoInterchangesPrettyPrinted() throws Exception {
        JsonTranslator translator = new JsonTranslator();
        translator.setPrettyPrint(true);
        // An X12 and an EDIFACT interchange concatenated in one input should give a single JSON
        // document with two interchanges.
        String json = wellFormed(translator.translateToString(new StringReader(X12_837 + ORDERS)));

        // Pretty printing indents two spaces per level, and puts each key and each array entry on
        // its own line.
        assertTrue(json.startsWith("{\n  \"interchanges\": [\n    {\n      \"ISA_01_AuthorizationQualifier\": \"00\",\n"), json);
        assertTrue(json.contains("\"ISA_13_InterchangeControlNumber\": \"000000001\"") && json.contains("\"UNB_05_InterchangeControlReference\": \"REF0001\""), json);
    }
}

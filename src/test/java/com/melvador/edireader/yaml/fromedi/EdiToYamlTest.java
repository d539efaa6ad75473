/*
 * Checks that EdiToYaml turns EDI text into YAML. The X12 837 claim is converted with annotation
 * on, and the test checks segment and loop names, code explanations after "#", and how deeply the
 * loops are indented. The EDIFACT order is also checked by parsing the output with SnakeYAML.
 * Plain conversion is checked in two cases: under the basic edition, which must show no loops, and
 * over a stream of several interchanges. The annotated() and indentOf() helpers are shared by the
 * tests.
 */
package com.melvador.edireader.yaml.fromedi;

import com.melvador.edireader.common.CommonAdapter;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.*;

class EdiToYamlTest {

    /**
     * Claim with subscriber levels HL 2 and HL 3, both under billing provider HL 1 and both
     * followed by SBR; the nesting and indent assertions below depend on this hierarchy.
     */
    static final String X12_837 =
            "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*T*:~\n" +
            "GS*HC*SENDER*RECEIVER*20240101*1200*1*X*005010X222A1~\n" +
            "ST*837*0001*005010X222A1~\n" +
            "BHT*0019*00*REF1*20240101*1200*CH~\n" +
            "NM1*41*2*CLINIC*****46*TGJ23~\n" +
            "NM1*40*2*RECEIVER*****46*66783JJT~\n" +
            "HL*1**20*1~\n" +
            "NM1*85*2*BILLING PROVIDER*****XX*9876543210~\n" +
            "HL*2*1*22*0~\n" +
            "SBR*P*18*******CI~\n" +
            "NM1*IL*1*SMITH*JANE****MI*123456789~\n" +
            "CLM*A1*100***11:B:1*Y~\n" +
            "LX*1~\n" +
            "SV1*HC:99213*100*UN*1***1~\n" +
            "HL*3*1*22*0~\n" +
            "SBR*P*18*******CI~\n" +
            "SE*15*0001~\n" +
            "GE*1*1~\n" +
            "IEA*1*000000001~\n";

    /**
     * Its UNB ends with control reference REF0001 in the fifth UNB element, which the YAML shows
     * as "05: REF0001".
     */
    static final String ORDERS =
            "UNA:+.? '\n" +
            "UNB+UNOA:3+SENDER1:14+RECEIVER1:14+240101:1200+REF0001'\n" +
            "UNH+1+ORDERS:D:96A:UN'\n" +
            "BGM+220+PO12345+9'\n" +
            "DTM+137:20240101:102'\n" +
            "UNT+4+1'\n" +
            "UNZ+1+REF0001'\n";

    /**
     * Each call builds a new EdiToYaml and turns annotation on before asYaml, so names and "#"
     * notes are written.
     */
    static String annotated(String edi) throws Exception {
        EdiToYaml ediToYaml = new EdiToYaml();
        ediToYaml.setAnnotated(true);
        return ediToYaml.asYaml(edi);
    }

    /**
     * Column of the first match of text at or after from: the match offset minus the offset of the
     * newline before it, minus one. For "\n    - 2000A", the result is 4; on the first line,
     * lastIndexOf gives -1, so the result is the match offset itself.
     */
    static int indentOf(String yaml, String text, int from) {
        int at = yaml.indexOf(text, from);
        assertTrue(at >= 0, text + " missing in\n" + yaml);
        return at - yaml.lastIndexOf('\n', at) - 1;
    }

    @Test
    void x12_837WithLoopsNamedNestedAndAnnotated() throws Exception {
        String yaml = annotated(X12_837);

        assertTrue(yaml.startsWith("---"));
        assertTrue(yaml.contains("- ST  Health Care Claim (Professional):"), yaml);
        assertTrue(yaml.contains("- 1000A Loop:") && yaml.contains("- 1000B Loop:"), yaml);
        assertTrue(yaml.contains("- 2010AA Loop:") && yaml.contains("- 2010BA Loop:") && yaml.contains("- 2300 Loop:")
                && yaml.contains("- 2400 Loop:"), yaml);
        assertTrue(yaml.contains("# Entity Identifier Code: 41 = Submitter"), yaml);
        // "2: B" is the second sub-element of the CLM composite 11:B:1.
        assertTrue(yaml.contains("2: B") && yaml.contains("# Place of Service Codes for Professional or Dental Services"), yaml);

        // Each subscriber level nests in the billing provider level, the second one beside the first.
        int provider = indentOf(yaml, "- 2000A Loop:", 0);
        int firstSubscriber = indentOf(yaml, "- 2000B Loop:", 0);
        // Starting one character past the first match finds the second 2000B loop.
        int secondSubscriber = indentOf(yaml, "- 2000B Loop:", yaml.indexOf("- 2000B Loop:") + 1);
        // The test expects a child loop to sit four columns deeper than its parent.
        assertEquals(provider + 4, firstSubscriber);
        assertEquals(firstSubscriber, secondSubscriber);
        assertTrue(indentOf(yaml, "- 2300 Loop:", 0) > firstSubscriber);
    }

    @Test
    void basicEditionShowsNoLoops() throws Exception {
        // The switch is global state, so finally turns it off even when an assertion fails and
        // later tests see the full edition.
        CommonAdapter.forceBasicEdition(true);
        try {
            String yaml = new EdiToYaml().asYaml(X12_837);
            assertFalse(yaml.contains(" Loop:"), yaml);
            assertTrue(yaml.contains("- CLM:"), yaml);
        } finally {
            CommonAdapter.forceBasicEdition(false);
        }
    }

    @Test
    void edifactInterchangeGivesValidYaml() throws Exception {
        String yaml = annotated(ORDERS);

        assertTrue(yaml.contains("- UNB  EDIFACT Interchange:"), yaml);
        assertTrue(yaml.contains("- UNH  Purchase order message:"), yaml);
        assertTrue(yaml.contains("- BGM  BEGINNING OF MESSAGE:"), yaml);
        assertTrue(yaml.contains("05: REF0001"), yaml);
        // Loading with SnakeYAML throws if the output is not well-formed YAML.
        assertNotNull(new Yaml().load(yaml));
    }

    @Test
    void everyInterchangeOfTheStream() throws Exception {
        // Three interchanges back to back: X12, EDIFACT, then X12 again.
        String yaml = new EdiToYaml().asYaml(X12_837 + ORDERS + X12_837);

        // Split with limit -1 keeps trailing empty pieces, so the count of pieces minus one equals
        // the count of occurrences, here 2.
        assertEquals(2, yaml.split("- ISA  X12 Interchange:", -1).length - 1, yaml);
        assertTrue(yaml.indexOf("- UNB  EDIFACT Interchange:") > yaml.indexOf("- ISA"), yaml);
        // The output must close with the YAML document-end marker "..." followed by
        // EdiToYaml.lineSeparator.
        assertTrue(yaml.endsWith("..." + EdiToYaml.lineSeparator), yaml);
    }
}

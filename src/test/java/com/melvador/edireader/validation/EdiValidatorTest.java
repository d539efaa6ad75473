/*
 * Tests validation of X12 837 and EDIFACT INVOIC input against YAML models loaded from test
 * resources. Each test wraps its segments in an envelope with x12 or invoic, which compute the
 * trailer counts, and then runs validate. That helper gives a fresh EdiValidator the model, a
 * reader and two StringWriters, and returns the report and the acknowledgment (997 or CONTRL). The
 * assertions match exact report lines and acknowledgment segments, so any change to message
 * wording, position numbering or segment order in the validator shows up here.
 */
package com.melvador.edireader.validation;

import com.melvador.edireader.model.EdiModelRegistry;
import com.melvador.edireader.model.yaml.YamlModelLoader;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EdiValidatorTest {

    /**
     * @return the report and the acknowledgment of validating the EDI against the model resource
     */
    private static String[] validate(String model, String edi) {
        final EdiValidator validator = new EdiValidator();
        // The model name resolves against this class's package. A missing resource gives a null
        // stream, and the InputStreamReader constructor then throws NullPointerException before
        // validation starts.
        validator.setModel(new EdiModelRegistry(new YamlModelLoader(
                new InputStreamReader(EdiValidatorTest.class.getResourceAsStream(model))).load()));
        validator.setReader(new StringReader(edi));
        final StringWriter report = new StringWriter();
        final StringWriter ack = new StringWriter();
        validator.setOutput(report);
        // The acknowledgment writer goes to setInput and the report writer to setOutput. The
        // acknowledgment is filled only because setAcknowledge(true) follows.
        validator.setInput(ack);
        validator.setAcknowledge(true);
        validator.run();
        return new String[]{report.toString(), ack.toString()};
    }

    /**
     * @return an 837 interchange around the segments that follow ST
     */
    private static String x12(String... segments) {
        // ISA uses * between elements, ^ as the repetition separator, : between components and ~
        // to end a segment. SE01 is segments.length + 2 because ST and SE count themselves, so
        // five segments give SE*7.
        return "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*T*:~\n"
                + "GS*HC*SENDER*RECEIVER*20240101*1200*1*X*005010X222A1~\nST*837*0001*005010X222A1~\n"
                + String.join("~\n", segments) + "~\nSE*" + (segments.length + 2) + "*0001~\nGE*1*1~\nIEA*1*000000001~\n";
    }

    private static String invoic(String... segments) {
        // UNA sets : for components, + for elements, . for decimals and ? for release, and ' ends
        // each segment. UNT is segments.length + 2 because it counts UNH and itself, and UNB and
        // UNZ share the reference REF1.
        return "UNA:+.? '\nUNB+UNOA:2+SENDER:ZZ+RECEIVER:ZZ+240101:1200+REF1'\nUNH+1+INVOIC:D:96A:UN'\n"
                + String.join("'\n", segments) + "'\nUNT+" + (segments.length + 2) + "+1'\nUNZ+1+REF1'\n";
    }

    @Test
    void brokenClaimGivesReportLinesAnd997NamingTheErrors() {
        // Five segments make x12 write SE*7. Replacing it with SE*8 forces the SE01 mismatch
        // asserted below, and ST is position 1, so BHT is 2 and XYZ is 6.
        final String[] out = validate("claim837.yaml", x12("BHT*0020*00*REF1*20240101*1200",
                "HL*1**20*1", "CLM*A1*ABC*11:Z", "DTP*472*D8", "XYZ*1").replace("SE*7*", "SE*8*"));
        final String report = out[0];
        assertTrue(report.contains("    Transaction 1: type 837, control# 0001\n"), report);
        assertTrue(report.contains("      *** Segment BHT at position 2: Data element BHT-1 with value |0020| is not in the set of valid codes\n"), report);
        assertTrue(report.contains("      *** Segment CLM at position 4: Data element CLM-2 with value |ABC| is invalid for data type R\n"), report);
        assertTrue(report.contains("      *** Segment CLM at position 4: Data element CLM-3-2 with value |Z| is not in the set of valid codes\n"), report);
        assertTrue(report.contains("      *** Segment DTP at position 5: Required data element DTP-3 is missing.\n"), report);
        assertTrue(report.contains("      *** Segment XYZ at position 6: Segment XYZ is not a recognized segment for this transaction.\n"), report);
        assertTrue(report.contains("      +++ Envelope: Segment count in SE01 (8) does not match"), report);
        // The count of six covers the five segment and element errors plus the envelope line, so
        // envelope errors add to the total.
        assertTrue(report.endsWith("6 errors detected\n"), report);
        final String ack = out[1];
        // In the 997, AK304 code 8 marks segments with element errors and 1 marks the unrecognized
        // XYZ. AK403 codes 7, 6 and 1 mean an invalid code, an invalid character and a missing
        // mandatory element. A composite position is written 3:2.
        assertTrue(ack.contains("AK2*837*0001~\nAK3*BHT*2**8~\nAK4*1*1005*7*0020~\nAK3*CLM*4**8~\nAK4*2*782*6*ABC~\n"
                + "AK3*CLM*4**8~\nAK4*3:2*1332*7*Z~\nAK3*DTP*5**8~\nAK4*3*1251*1~\nAK3*XYZ*6**1~\nAK5*R"), ack);
        // AK9 reports one set included, one received and zero accepted.
        assertTrue(ack.contains("AK9*R*1*1*0~"), ack);
    }

    @Test
    void cleanClaimGivesNoErrorsAndAnAccepting997() {
        final String[] out = validate("claim837.yaml", x12("BHT*0019*00*REF1*20240101*1200",
                "HL*1**20*1", "CLM*A1*100*11:B", "DTP*472*D8*20240101", "HL*2*1*22", "CLM*A2*20.5*11:A"));
        assertEquals("No errors detected\n", out[0]);
        // AK1 echoes GS01 HC, the group control number 1 and the GS08 version. AK9*A*1*1*1 accepts
        // the one set.
        assertTrue(out[1].contains("ST*997*0001~\nAK1*HC*1*005010X222A1~\nAK2*837*0001~\nAK5*A~\nAK9*A*1*1*1~"), out[1]);
    }

    @Test
    void envelopeCodesOfTheStandardPassAndAnUnknownGs01IsReported() {
        // This 850 uses version 00401 with U in ISA11 and the qualifiers 12 and 08. Its first run
        // shows these envelope codes pass; the second swaps GS01 to an unknown code.
        final String order = "ISA*00*          *00*          *12*5551234567     *08*9251234567     *240101*1200*U*00401*000000001*0*T*>~\n"
                + "GS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~\nST*850*0001~\nBEG*00*SA*PO123~\nSE*3*0001~\nGE*1*1~\nIEA*1*000000001~\n";
        assertEquals("No errors detected\n", validate("po850.yaml", order)[0]);
        final String report = validate("po850.yaml", order.replace("GS*PO*", "GS*QQ*"))[0];
        // Envelope segments are reported without a position.
        assertTrue(report.contains("*** Segment GS: Data element GS-1 with value |QQ| is not in the set of valid codes\n"), report);
    }

    @Test
    void aSingleValueWhereTheModelHasACompositeIsItsFirstComponent() {
        // The plain value 11 in CLM-3 stands for the composite's first component, so only the
        // required second component, CLM-3-2, is missing, and it is the only error.
        final String[] out = validate("claim837.yaml", x12("BHT*0019*00*REF1*20240101*1200", "HL*1**20*1", "CLM*A1*100*11"));
        assertTrue(out[0].contains("*** Segment CLM at position 4: Required data element CLM-3-2 is missing.\n"), out[0]);
        assertTrue(out[0].endsWith("1 error detected\n"), out[0]);
    }

    @Test
    void dataInANotUsedElementIsReported() {
        // The seventh piece, CH, is BHT-6, which the model marks as not used.
        final String report = validate("claim837.yaml", x12("BHT*0019*00*REF1*20240101*1200*CH", "HL*1**20*1"))[0];
        assertTrue(report.contains("*** Segment BHT at position 2: Not used data element BHT-6 contains data.\n"), report);
    }

    @Test
    void edifactMessageGivesAContrlNamingTheErrors() {
        final String[] out = validate("invoic.yaml", invoic("BGM+380", "LIN+1", "QTY+47:ABC", "UNS+S"));
        // EDIFACT positions count BGM as 1, so QTY is 3, while X12 counts ST as 1.
        assertEquals("Interchange 1: EDIFACT, control# REF1\n    Transaction 1: type INVOIC, control# 1\n"
                + "      *** Segment BGM at position 1: Required data element BGM-2 is missing.\n"
                + "      *** Segment QTY at position 3: Data element QTY-1-2 with value |ABC| is invalid for data type N\n"
                + "2 errors detected\n", out[0]);
        // UCI echoes the UNB reference and the two parties. Each UCS carries a segment position
        // and each UCD an element position, with 2 for BGM-2 and 1:2 for the second component of
        // QTY-1.
        assertTrue(out[1].contains("UCI+REF1+SENDER:ZZ+RECEIVER:ZZ+4'\nUCM+1+INVOIC:D:96A:UN+4'\nUCS+1+13'\nUCD+13+2'\nUCS+3+37'\nUCD+37+1:2'\n"), out[1]);
    }

    @Test
    void loopLevelErrorIsInTheContrl() {
        final String[] out = validate("invoic.yaml", invoic("BGM+380+INV1", "LIN+1", "LIN+2", "UNS+S"));
        assertTrue(out[0].contains("*** Segment LIN at position 3: Loop SG26 may not be repeated\n"), out[0]);
        // If the report says it was unable to generate one, the loop error did not reach the
        // CONTRL.
        assertFalse(out[0].contains("Unable to generate"), out[0]);
        assertTrue(out[1].contains("UCM+1+INVOIC:D:96A:UN+4'\nUCS+3+"), out[1]);
    }

    @Test
    void loopsThatBeginAlikeAreToldApartByTheNextSegment() {
        // Both loops start with NM1; the segment after it, PER or N3, decides which loop applies.
        final String[] out = validate("submitter837.yaml", x12("NM1*41", "PER*IC", "NM1*40", "N3*MAIN STREET"));
        assertEquals("No errors detected\n", out[0]);
    }

    @Test
    void loopsThatBeginAlikeAreToldApartByTheirCodes() {
        assertEquals("No errors detected\n", validate("provider837.yaml", x12("NM1*85", "NM1*87"))[0]);
        // NM1-1 value 85 or 87 picks one of the two loops; 88 matches neither code list and is
        // reported as an invalid code.
        final String report = validate("provider837.yaml", x12("NM1*85", "NM1*88"))[0];
        assertTrue(report.contains("*** Segment NM1 at position 3: Data element NM1-1 with value |88| is not in the set of valid codes\n"), report);
    }

    @Test
    void aGroupWithNoModelAfterACompositeIsReadWithoutValidation() {
        final String one = x12("BHT*0019*00*REF1*20240101*1200", "HL*1**20*1", "CLM*A1*100*11:B");
        // The second group copies the first GS through GE, with the version changed to
        // 004010X098A1. It goes in before IEA, whose count becomes 2, and no model exists for that
        // version.
        final String group = one.substring(one.indexOf("GS*"), one.indexOf("IEA")).replace("005010X222A1", "004010X098A1");
        final String report = validate("claim837.yaml", one.replace("IEA*1*", group + "IEA*2*"))[0];
        assertTrue(report.contains("No validation model available for transaction 837 version 004010."), report);
    }

    @Test
    void aTwoDigitTimeAbove23IsInvalid() throws Exception {
        final String yaml = new String(getClass().getResourceAsStream("claim837.yaml").readAllBytes(), "UTF-8");
        final EdiValidator validator = new EdiValidator();
        // Lowering the TM minimum length from 4 to 2 lets the two-digit time 30 pass the length
        // check, so only the hour range can reject it.
        validator.setModel(new EdiModelRegistry(new YamlModelLoader(new StringReader(yaml.replace("TM, minimumLength: 4", "TM, minimumLength: 2"))).load()));
        validator.setReader(new StringReader(x12("BHT*0019*00*REF1*20240101*30", "HL*1**20*1")));
        final StringWriter report = new StringWriter();
        validator.setOutput(report);
        validator.run();
        assertTrue(report.toString().contains("Data element BHT-5 with value |30| is invalid for data type TM"), report.toString());
    }

    @Test
    void ofAlternatesThatTakeTheCodeTheFirstInTheModelIsChosen() {
        // each load gives the model's segments new hash codes
        for (int i = 0; i < 8; i++) {
            // The alternate chosen must not depend on hash order, so eight separate loads must
            // each report the first alternate, N1_B.
            final String report = validate("variants837.yaml", x12("N1*CC"))[0];
            assertTrue(report.contains("*** Segment N1_B at position 2: Required data element N1-2 is missing.\n"), report);
        }
    }

    @Test
    void alternatesAfterALoopAreToldApartByTheirCodes() {
        // After the HL loop, N1*CC*NAME matches an alternate by its code and passes.
        assertEquals("No errors detected\n", validate("variants837.yaml", x12("HL*AA", "N1*CC*NAME"))[0]);
    }
}

/*
 * Runs the 824 sample model three ways: through IntegratedValidator's annotated XML via
 * ValidatorJobsTest.annotate, through Validate824.main's console output, and through the
 * acknowledgment from ValidatorJobsTest.validate. The XML tests check where each complianceError
 * element lands in the tree. It sits after the faulty element, after the faulty segment, or on the
 * last segment when the error position lies past the end.
 */
package com.melvador.edireader.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvador.edireader.model.SampleModel824;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The 824 sample validator and the annotated XML with compliance errors merged in.
 */
class AnnotatedValidationTest {

    /**
     * Elements are split by ~ and segments end with $, and ISA16 gives < for components. BGN01
     * holds 11 and XYZ is not in the model, and SE~9 counts ST through SE.
     */
    static final String BROKEN_824 = "ISA~00~          ~00~          ~ZZ~04000          ~ZZ~58401          ~040714~1003~U~00204~000038449~0~P~<"
            + "$GS~AG~04000~58401~20040714~1003~38327~X~002040CHRY$ST~824~000042460$BGN~11~07141005162~040714~1003$XYZ~1"
            + "$N1~01~~92~58401O$N1~02~~92~05304$OTI~IA~SI~AC32804~~~~~~~856$REF~BM~AC32804$DTM~009~040714~1003~ED"
            + "$SE~9~000042460$GE~1~38327$IEA~1~000038449$";

    @Test
    void integratedValidatorPutsComplianceErrorsAfterTheFaultyElementAndSegment() {
        String out = ValidatorJobsTest.annotate(new SampleModel824().getModel(), BROKEN_824);
        // An element error sits right after the element's closing tag and before the next element.
        // An unknown segment's error follows the whole segment and has no elementPosition.
        assertTrue(out.contains("dictionaryId=\"353\">11</element><complianceError elementPosition=\"1\" groupPosition=\"1\" segmentPosition=\"2\" transactionPosition=\"1\">"
                + "<message>Data element BGN-1 with value |11| is not in the set of valid codes</message></complianceError><element Id=\"BGN02\""), out);
        assertTrue(out.contains("<segment Id=\"XYZ\" description=\"unknown\" position=\"3\"><element Id=\"XYZ01\" description=\"unknown\" dictionaryId=\"unknown\">1</element></segment>"
                + "<complianceError groupPosition=\"1\" segmentPosition=\"3\" transactionPosition=\"1\"><message>Segment XYZ is not a recognized segment"), out);
        // N101 "01" is in code list 98, so the N1 segment enters the variant loop N1-GroupA
        assertTrue(out.contains("<loop Id=\"N1-GroupA\"><segment Id=\"N1\""), out);
    }

    @Test
    void errorPastTheLastSegmentGoesToTheLastSegment() {
        // the GS-4 error at segment position 2 lies past the transaction's only segment, ST
        String out = ValidatorJobsTest.annotate(new SampleModel824().getModel(),
                BROKEN_824.replace("~20040714~", "~040714~").replaceAll("BGN.*\\$SE~9", "SE~2"));
        assertTrue(out.indexOf("GS-4 with value") < out.indexOf("</transaction>"), out);
    }

    @Test
    void validate824PrintsReportAndErrorsOfItsSample() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Validate824.main prints to System.out. The finally block restores the stream even when
        // main throws, so later tests still print normally.
        System.setOut(new PrintStream(captured, true));
        try {
            Validate824.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // The PrintStream writes the platform line separator, so CRLF is folded to LF before
        // matching the LF strings below.
        String out = captured.toString().replace("\r\n", "\n");
        assertTrue(out.contains("errors detected\nValidation complete"), out);
        assertTrue(out.contains("\nSegment N1 at position 5 in transaction 1 within functional group 1. Required data element N1-1 is missing."), out);
        assertTrue(out.contains("\nGroup OTI-Group starting with segment OTI at position 25. 4 consecutive occurrences of OTI-Group exceeds maximum allowed"), out);
    }

    @Test
    void loopRepeatedTooOftenIsAcknowledgedWithCode4() {
        String ack = ValidatorJobsTest.validate(new SampleModel824().getModel(), Validate824.SAMPLE_824)[1];

        // AK304 code 4 marks the OTI loop at segment 25 that repeats more often than allowed, and
        // the set is rejected.
        assertTrue(ack.contains("$AK3~OTI~25~~4$AK5~R$"), ack);
    }
}
